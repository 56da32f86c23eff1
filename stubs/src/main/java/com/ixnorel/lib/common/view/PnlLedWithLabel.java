// Stand-in for the maker's library class (not available): a round LED followed by a text.
package com.ixnorel.lib.common.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PnlLedWithLabel extends JPanel {

	private static final long serialVersionUID = 3320451632978470126L;
	private final Color mColorOn;
	private boolean mIsOn;

	public PnlLedWithLabel(String text, Color on) {
		mColorOn = on;
		setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel led = new JPanel() {
			private static final long serialVersionUID = -6470284419358839437L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setColor(mIsOn ? mColorOn : Color.GRAY);
				g.fillOval(1, 1, 14, 14);
				g.setColor(Color.BLACK);
				g.drawOval(1, 1, 14, 14);
			}
		};
		led.setPreferredSize(new Dimension(16, 16));
		add(led);
		add(new JLabel(text));
	}

	public void setOn() {
		mIsOn = true;
		repaint();
	}

	public void setOff() {
		mIsOn = false;
		repaint();
	}
}
