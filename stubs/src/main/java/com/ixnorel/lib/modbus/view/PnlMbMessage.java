// Stand-in for the maker's library class (not available): a message active while its Modbus
// field reads true.
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.view.PnlMessage;
import com.ixnorel.lib.modbus.model.ModbusField;

public class PnlMbMessage extends PnlMessage {

	private static final long serialVersionUID = -2400860947411283497L;
	private final ModbusField mField;

	public PnlMbMessage(String title, String text, ModbusField field) {
		super(title, text);
		mField = field;
	}

	@Override
	public boolean isActive() {
		return mField.getUserValueAsBool();
	}
}
