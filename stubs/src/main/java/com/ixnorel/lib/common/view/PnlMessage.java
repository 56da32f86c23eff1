// Stand-in for the maker's library class (not available): one message, a title and an HTML text.
package com.ixnorel.lib.common.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PnlMessage extends JPanel {

	private static final long serialVersionUID = -1436725218466403375L;

	public PnlMessage(String title, String text) {
		setLayout(new BorderLayout(0, 2));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		JLabel lblTitle = new JLabel(title);
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD));
		add(lblTitle, BorderLayout.NORTH);
		add(new JLabel("<html><body style='width:200px'>" + text + "</body></html>"), BorderLayout.CENTER);
	}

	/** Keeps its own height in the messages list. */
	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}

	/** Whether the message applies now; a plain message always does. */
	public boolean isActive() {
		return true;
	}
}
