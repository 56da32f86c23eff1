// Stand-in for the maker's library panel (not available): its content is the maker's, not this
// program's, so it stays empty.
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.DefaultLogFormatter;

import java.util.prefs.Preferences;

import javax.swing.JPanel;

public class PnlLogs extends JPanel {

	private static final long serialVersionUID = 1L;

	public PnlLogs(ModbusCtrl ctrl, DefaultLogFormatter formatter, boolean isDevelopperMode, Preferences prefs) {
	}
}
