// Stand-in for the maker's library class (not available): a splash window with the product name
// and version that closes by itself after about two seconds.
package com.ixnorel.lib.common.view;

import com.ixnorel.lib.common.Version;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class SplashScreenRender {
	public SplashScreenRender(String productName, Version version) {
		final JWindow window = new JWindow();
		JLabel lblName = new JLabel(productName, SwingConstants.CENTER);
		lblName.setFont(new Font("SansSerif", Font.BOLD, 32));
		lblName.setBorder(BorderFactory.createEmptyBorder(30, 60, 10, 60));
		window.add(lblName, BorderLayout.CENTER);
		JLabel lblVersion = new JLabel("Version " + version, SwingConstants.CENTER);
		lblVersion.setBorder(BorderFactory.createEmptyBorder(0, 60, 30, 60));
		window.add(lblVersion, BorderLayout.SOUTH);
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		Timer timer = new Timer(2000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				window.dispose();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
}
