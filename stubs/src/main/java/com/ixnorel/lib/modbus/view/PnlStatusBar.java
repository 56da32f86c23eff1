// Stand-in for the maker's library class (not available): the status bar, with the connection
// state from the controller's events and the "Automatic update" checkbox.
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PnlStatusBar extends JPanel implements ModbusCtrl.IModbusCtrl {
	public interface Listener {
		void setAutomaticUpdate(boolean state);

		boolean isAutomaticUpdate();
	}

	private static final long serialVersionUID = -5795310520429617946L;
	private final ModbusCtrl mCtrl;
	private final JLabel mLblConnection;

	public PnlStatusBar(ModbusCtrl ctrl, final Listener listener) {
		mCtrl = ctrl;
		mCtrl.addListener(this);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0 };
		setLayout(gridBagLayout);

		mLblConnection = new JLabel("Disconnected");
		GridBagConstraints gbc_lblConnection = new GridBagConstraints();
		gbc_lblConnection.anchor = GridBagConstraints.WEST;
		gbc_lblConnection.insets = new Insets(2, 5, 2, 5);
		gbc_lblConnection.gridx = 0;
		gbc_lblConnection.gridy = 0;
		add(mLblConnection, gbc_lblConnection);

		final JCheckBox checkAutomaticUpdate = new JCheckBox("Automatic update");
		checkAutomaticUpdate.setSelected(listener.isAutomaticUpdate());
		checkAutomaticUpdate.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				listener.setAutomaticUpdate(checkAutomaticUpdate.isSelected());
			}
		});
		GridBagConstraints gbc_checkAutomaticUpdate = new GridBagConstraints();
		gbc_checkAutomaticUpdate.gridx = 1;
		gbc_checkAutomaticUpdate.gridy = 0;
		add(checkAutomaticUpdate, gbc_checkAutomaticUpdate);
	}

	@Override
	public void onPortOpen(boolean result) {
		mLblConnection.setText((result ? "Connected to " : "Cannot open ") + mCtrl.getPortName());
	}

	@Override
	public void onPortClose() {
		mLblConnection.setText("Disconnected");
	}

	@Override
	public void onRxPkt() {
	}

	@Override
	public void onTxPkt() {
	}
}
