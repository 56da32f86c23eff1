// Stand-in for the maker's library class (not available): the serial ports that Devcon lists,
// Connect and Disconnect. The chosen port is kept in the preferences, so the controller's port
// check opens it again at the next start.
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.devcon.Devcon;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class PnlDeviceAndConnection extends JPanel {

	private static final long serialVersionUID = -2286541913581325473L;
	private static final String PREF_PORT = "port_name";

	public PnlDeviceAndConnection(final ModbusCtrl ctrl, String fw, boolean isConnectionShown,
			boolean isDevelopperMode, boolean isFwUpdateShown, IxnorelTypes.Device device, final Preferences prefs) {
		ctrl.setPortName(prefs.get(PREF_PORT, null));

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 240, 0, 0 };
		setLayout(gridBagLayout);

		JLabel lblDevice = new JLabel("Device: " + device + " (firmware " + fw + ")");
		GridBagConstraints gbc_lblDevice = new GridBagConstraints();
		gbc_lblDevice.anchor = GridBagConstraints.WEST;
		gbc_lblDevice.gridwidth = 4;
		gbc_lblDevice.insets = new Insets(5, 5, 5, 5);
		gbc_lblDevice.gridx = 0;
		gbc_lblDevice.gridy = 0;
		add(lblDevice, gbc_lblDevice);

		JLabel lblPort = new JLabel("Port:");
		GridBagConstraints gbc_lblPort = new GridBagConstraints();
		gbc_lblPort.insets = new Insets(0, 5, 5, 5);
		gbc_lblPort.gridx = 0;
		gbc_lblPort.gridy = 1;
		add(lblPort, gbc_lblPort);

		final DefaultComboBoxModel<String> ports = new DefaultComboBoxModel<String>();
		JComboBox<String> comboPorts = new JComboBox<String>(ports);
		GridBagConstraints gbc_comboPorts = new GridBagConstraints();
		gbc_comboPorts.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboPorts.insets = new Insets(0, 0, 5, 5);
		gbc_comboPorts.gridx = 1;
		gbc_comboPorts.gridy = 1;
		add(comboPorts, gbc_comboPorts);

		JButton btnConnect = new JButton("Connect");
		btnConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String name = (String) ports.getSelectedItem();
				if (name != null) {
					ctrl.setPortName(name);
					prefs.put(PREF_PORT, name);
				}
			}
		});
		GridBagConstraints gbc_btnConnect = new GridBagConstraints();
		gbc_btnConnect.insets = new Insets(0, 0, 5, 5);
		gbc_btnConnect.gridx = 2;
		gbc_btnConnect.gridy = 1;
		add(btnConnect, gbc_btnConnect);

		JButton btnDisconnect = new JButton("Disconnect");
		btnDisconnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ctrl.setPortName(null);
				prefs.remove(PREF_PORT);
			}
		});
		GridBagConstraints gbc_btnDisconnect = new GridBagConstraints();
		gbc_btnDisconnect.insets = new Insets(0, 0, 5, 5);
		gbc_btnDisconnect.gridx = 3;
		gbc_btnDisconnect.gridy = 1;
		add(btnDisconnect, gbc_btnDisconnect);

		// Lists the ports again every second.
		ActionListener listPorts = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<String> names = new ArrayList<String>();
				for (Devcon.PortDescriptor descriptor : Devcon.listPortsDescriptor()) {
					names.add(descriptor.getName());
				}
				for (int i = ports.getSize() - 1; i >= 0; i--) {
					if (!names.contains(ports.getElementAt(i))) {
						ports.removeElementAt(i);
					}
				}
				for (String name : names) {
					if (ports.getIndexOf(name) < 0) {
						ports.addElement(name);
					}
				}
			}
		};
		listPorts.actionPerformed(null);
		new Timer(1000, listPorts).start();
	}
}
