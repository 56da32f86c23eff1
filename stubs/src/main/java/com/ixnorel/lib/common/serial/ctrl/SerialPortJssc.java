// Stand-in for the maker's library class (not available): a serial port at 115200 8N1 over jssc.
package com.ixnorel.lib.common.serial.ctrl;

import com.ixnorel.lib.common.serial.model.SerialPortException;

import jssc.SerialPort;

public class SerialPortJssc {
	private SerialPort mPort;

	public synchronized void open(String name) throws SerialPortException {
		SerialPort port = new SerialPort(name);
		try {
			port.openPort();
			port.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
		} catch (jssc.SerialPortException e) {
			try {
				port.closePort();
			} catch (jssc.SerialPortException e1) {
			}
			throw new SerialPortException(e);
		}
		mPort = port;
	}

	public boolean isOpen() {
		SerialPort port = mPort;
		return port != null && port.isOpened();
	}

	public synchronized void close() {
		if (mPort != null) {
			try {
				mPort.closePort();
			} catch (jssc.SerialPortException e) {
			}
			mPort = null;
		}
	}

	public String getFullName() {
		return mPort.getPortName();
	}

	/** Reads one byte, throwing when none comes within the timeout. */
	public byte readByte(int timeoutMs) throws SerialPortException {
		SerialPort port = mPort;
		if (port == null) {
			throw new SerialPortException("Port closed");
		}
		try {
			return port.readBytes(1, timeoutMs)[0];
		} catch (jssc.SerialPortException | jssc.SerialPortTimeoutException e) {
			throw new SerialPortException(e);
		}
	}

	public void writeBytes(byte[] bytes) throws SerialPortException {
		SerialPort port = mPort;
		if (port == null) {
			throw new SerialPortException("Port closed");
		}
		try {
			port.writeBytes(bytes);
		} catch (jssc.SerialPortException e) {
			throw new SerialPortException(e);
		}
	}
}
