// Stand-in for the maker's library class (not available): a serial port failure.
package com.ixnorel.lib.common.serial.model;

public class SerialPortException extends Exception {

	private static final long serialVersionUID = 8254113860352381069L;

	public SerialPortException(String message) {
		super(message);
	}

	public SerialPortException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
