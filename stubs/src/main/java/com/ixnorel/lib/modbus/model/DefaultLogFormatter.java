// Stand-in for the maker's library class (not available): the log format of a register table,
// handed to the Logs panel stand-in.
package com.ixnorel.lib.modbus.model;

public class DefaultLogFormatter {
	private final ModbusTableLoader mTableLoader;

	public DefaultLogFormatter(ModbusTableLoader tableLoader) {
		mTableLoader = tableLoader;
	}
}
