// Stand-in for the maker's library panel (not available): its content is the maker's, not this
// program's, so it stays empty.
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.util.prefs.Preferences;

import javax.swing.JPanel;

public class PnlVariables extends JPanel {

	private static final long serialVersionUID = 1L;

	public PnlVariables(ModbusCtrl ctrl, ModbusTableLoader tableLoader, boolean isDevelopperMode, Preferences prefs,
			IxnorelTypes.Device device) {
	}
}
