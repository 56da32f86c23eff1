// Stand-in for the maker's library class (not available): a list of messages showing the active ones.
package com.ixnorel.lib.common.view;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class PnlMessages extends JPanel {

	private static final long serialVersionUID = 6069398187462374413L;
	private final List<PnlMessage> mMessages;

	public PnlMessages(List<PnlMessage> messages) {
		mMessages = messages;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		for (PnlMessage message : messages) {
			message.setVisible(false);
			add(message);
		}
	}

	public void update() {
		for (PnlMessage message : mMessages) {
			message.setVisible(message.isActive());
		}
		revalidate();
		repaint();
	}
}
