// Stand-in for the maker's library class (not available): a Modbus RTU master (slave 1, function 3
// to read, 16 to write) over a serial port, one transaction at a time, with a port check thread.
package com.ixnorel.lib.modbus.ctrl;

import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.devcon.Devcon;
import com.ixnorel.lib.modbus.model.ModbusField;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModbusCtrl {
	public interface IModbusCtrl {
		void onPortOpen(boolean result);

		void onPortClose();

		void onRxPkt();

		void onTxPkt();
	}

	static final int SLAVE = 1;
	static final int MAX_REGISTERS = 125;
	private static final int REPLY_TIMEOUT_MS = 500;
	private final SerialPortJssc mPort;
	private final List<IModbusCtrl> mListeners = new CopyOnWriteArrayList<IModbusCtrl>();
	private volatile String mPortName;
	private volatile boolean mIsCheckPort;
	private Thread mCheckThread;

	public ModbusCtrl(SerialPortJssc port) {
		mPort = port;
	}

	public void addListener(IModbusCtrl listener) {
		mListeners.add(listener);
	}

	/** The port to keep open, or null for none. */
	public void setPortName(String portName) {
		mPortName = portName;
	}

	public String getPortName() {
		return mPortName;
	}

	public synchronized void setCheckPort(boolean isCheckPort) {
		mIsCheckPort = isCheckPort;
		if (isCheckPort && mCheckThread == null) {
			mCheckThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (mIsCheckPort) {
						checkPort();
						QuietWrapper.sleep(1000);
					}
					synchronized (ModbusCtrl.this) {
						mCheckThread = null;
					}
				}
			}, "Check port");
			mCheckThread.setDaemon(true);
			mCheckThread.start();
		}
	}

	/** Opens the chosen port when Devcon lists it, closes it when it is gone or no longer chosen. */
	private void checkPort() {
		String name = mPortName;
		boolean isListed = false;
		for (Devcon.PortDescriptor descriptor : Devcon.listPortsDescriptor()) {
			isListed |= descriptor.getName().equals(name);
		}
		synchronized (this) {
			if (mPort.isOpen() && (!isListed || !mPort.getFullName().equals(name))) {
				mPort.close();
				for (IModbusCtrl listener : mListeners) {
					listener.onPortClose();
				}
			}
			if (!mPort.isOpen() && isListed) {
				boolean result = true;
				try {
					mPort.open(name);
				} catch (SerialPortException e) {
					result = false;
				}
				for (IModbusCtrl listener : mListeners) {
					listener.onPortOpen(result);
				}
			}
		}
	}

	/** Reads every field's registers, in as few requests as the span allows, and sets its value. */
	public void readFields(List<ModbusField> fields) throws IOException, SerialPortException {
		int first = Integer.MAX_VALUE, last = 0;
		for (ModbusField field : fields) {
			first = Math.min(first, field.getRegister());
			last = Math.max(last, field.getRegister() + field.getRegisterCount() - 1);
		}
		int[] regs = new int[last - first + 1];
		for (int start = first; start <= last; start += MAX_REGISTERS) {
			int count = Math.min(MAX_REGISTERS, last - start + 1);
			byte[] reply = transaction(new byte[] { 3, (byte) (start >> 8), (byte) start, (byte) (count >> 8),
					(byte) count }, 5 + 2 * count);
			for (int i = 0; i < count; i++) {
				regs[start - first + i] = ((reply[3 + 2 * i] & 0xFF) << 8) | (reply[4 + 2 * i] & 0xFF);
			}
		}
		for (ModbusField field : fields) {
			int from = field.getRegister() - first;
			field.setRegisters(Arrays.copyOfRange(regs, from, from + field.getRegisterCount()));
		}
	}

	/** Writes a user value (an Integer or a ModbusDateAndTime) to the field's registers. */
	public void writeField(ModbusField field, Object value) throws IOException, SerialPortException {
		int[] regs = field.toRegisters(value);
		byte[] pdu = new byte[6 + 2 * regs.length];
		pdu[0] = 16;
		pdu[1] = (byte) (field.getRegister() >> 8);
		pdu[2] = (byte) field.getRegister();
		pdu[4] = (byte) regs.length;
		pdu[5] = (byte) (2 * regs.length);
		for (int i = 0; i < regs.length; i++) {
			pdu[6 + 2 * i] = (byte) (regs[i] >> 8);
			pdu[7 + 2 * i] = (byte) regs[i];
		}
		transaction(pdu, 8);
	}

	/** Sends a request to the slave and returns its whole reply, CRC checked. */
	private synchronized byte[] transaction(byte[] pdu, int replyLength) throws IOException, SerialPortException {
		if (!mPort.isOpen()) {
			throw new IOException("Port closed");
		}
		// Drops what a late reply to an earlier request left behind.
		try {
			while (true) {
				mPort.readByte(1);
			}
		} catch (SerialPortException e) {
		}
		byte[] frame = new byte[pdu.length + 3];
		frame[0] = SLAVE;
		System.arraycopy(pdu, 0, frame, 1, pdu.length);
		int crc = crc16(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) crc;
		frame[frame.length - 1] = (byte) (crc >> 8);
		mPort.writeBytes(frame);
		for (IModbusCtrl listener : mListeners) {
			listener.onTxPkt();
		}
		byte[] reply = new byte[replyLength];
		reply[0] = mPort.readByte(REPLY_TIMEOUT_MS);
		reply[1] = mPort.readByte(REPLY_TIMEOUT_MS);
		int length = (reply[1] & 0x80) != 0 ? 5 : replyLength;
		for (int i = 2; i < length; i++) {
			reply[i] = mPort.readByte(REPLY_TIMEOUT_MS);
		}
		int received = ((reply[length - 1] & 0xFF) << 8) | (reply[length - 2] & 0xFF);
		if (received != crc16(reply, length - 2)) {
			throw new IOException("Bad CRC");
		}
		if (reply[0] != SLAVE || (reply[1] & 0x7F) != pdu[0]) {
			throw new IOException("Unexpected reply");
		}
		if (length == 5) {
			throw new IOException("Modbus exception " + reply[2]);
		}
		for (IModbusCtrl listener : mListeners) {
			listener.onRxPkt();
		}
		return reply;
	}

	/** Modbus CRC-16 (polynomial 0xA001, initial 0xFFFF) of the first length bytes. */
	public static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}
}
