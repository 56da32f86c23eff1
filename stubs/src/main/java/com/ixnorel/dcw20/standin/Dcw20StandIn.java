// Stand-in for the DCW20 device (not available here), run on the far end of a socat pty pair:
// a Modbus RTU slave (slave 1, functions 3 and 16) serving the DCW20 register table from a values
// file ("field name=user value" a line, read again when it changes) and printing each write; given
// a second port and a PNG, the print-screen end, sending the picture as pixel runs.
// Usage: Dcw20StandIn MODBUS_PORT VALUES_FILE [PRINT_SCREEN_PORT PNG_FILE]
package com.ixnorel.dcw20.standin;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jssc.SerialPortTimeoutException;

public class Dcw20StandIn {
	static final int CMD_START = 16;
	static final int CMD_STOP = 17;
	static final int CMD_REDRAW = 18;
	static final int CMD_SET_CLIPPING_RECT = 32;
	static final int CMD_SET_PIXEL = 33;
	private final ModbusTableLoader mTable = IxnorelTypes.Device.DCW20.getTableLoader();
	private final int[] mRegisters = new int[64];
	private final SerialPortJssc mPort = new SerialPortJssc();
	private final SerialPortJssc mPrintPort = new SerialPortJssc();
	private final File mValues;
	private long mLastModified = -1;
	private BufferedImage mImage;
	private volatile boolean mIsStreaming;

	public static void main(String[] args) throws Exception {
		new Dcw20StandIn(args[0], new File(args[1]), args.length > 3 ? args[2] : null,
				args.length > 3 ? new File(args[3]) : null);
	}

	public Dcw20StandIn(String port, File values, String printPort, File png) throws Exception {
		mValues = values;
		reloadIfChanged();
		mPort.open(port);
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					serveOneRequest();
				}
			}
		}, "Modbus slave").start();
		if (printPort != null) {
			mImage = ImageIO.read(png);
			mPrintPort.open(printPort);
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						readPrintScreenCommand();
					}
				}
			}, "Print screen commands").start();
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						if (mIsStreaming) {
							sendFrame();
						}
						QuietWrapper.sleep(1000);
					}
				}
			}, "Print screen frames").start();
		}
		System.out.println("DCW20 stand-in serving " + port + (printPort != null ? ", print screen on " + printPort : ""));
	}

	/** Builds the register image again from the values file when the file has changed. */
	private synchronized void reloadIfChanged() {
		if (mValues.lastModified() == mLastModified) {
			return;
		}
		mLastModified = mValues.lastModified();
		try {
			Arrays.fill(mRegisters, 0);
			for (ModbusField field : mTable.getFields()) {
				if (field.getInvalidRaw() != null) {
					mRegisters[field.getRegister()] = field.getInvalidRaw().intValue() & 0xFFFF;
				}
			}
			for (String line : Files.readAllLines(mValues.toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				ModbusField field = eq > 0 ? mTable.getFieldFromName(line.substring(0, eq).trim()) : null;
				if (field == null || line.trim().startsWith("#")) {
					continue;
				}
				int[] regs = field.toRegisters(parse(field, line.substring(eq + 1).trim()));
				for (int i = 0; i < regs.length; i++) {
					if (field.getKind() != ModbusField.Kind.BIT) {
						mRegisters[field.getRegister() + i] = 0;
					}
					mRegisters[field.getRegister() + i] |= regs[i];
				}
			}
			System.out.println("Values read from " + mValues);
		} catch (Exception e) {
			System.out.println("Values not read: " + e);
		}
	}

	private static Object parse(ModbusField field, String text) throws Exception {
		switch (field.getKind()) {
		case BIT:
			return text.equals("1") || text.equalsIgnoreCase("true");
		case ENUM:
			return text.matches("\\d+") ? (Object) Integer.valueOf(text) : text;
		case DATE:
			synchronized (ModbusDateAndTime.DATE_FORMATTER_DATE_ONLY) {
				return new ModbusDateAndTime(ModbusDateAndTime.DATE_FORMATTER_DATE_ONLY.parse(text));
			}
		default:
			return Double.valueOf(text);
		}
	}

	private void serveOneRequest() {
		byte[] request;
		try {
			byte slave = mPort.readByte(250);
			byte function = mPort.readByte(50);
			int length = function == 3 ? 8 : function == 16 ? 7 : 0;
			request = new byte[length];
			// An unknown function code gets no reply here: bytes are read until a 50 ms read times
			// out. The Modbus standard instead has the slave answer with exception code 1.
			if (length == 0) {
				while (true) {
					mPort.readByte(50);
				}
			}
			request[0] = slave;
			request[1] = function;
			for (int i = 2; i < request.length; i++) {
				request[i] = mPort.readByte(50);
			}
			if (function == 16) {
				request = Arrays.copyOf(request, 7 + (request[6] & 0xFF) + 2);
				for (int i = 7; i < request.length; i++) {
					request[i] = mPort.readByte(50);
				}
			}
		} catch (SerialPortException e) {
			exitIfLost(e);
			reloadIfChanged();
			return;
		}
		int crc = ModbusCtrl.crc16(request, request.length - 2);
		// Only address 1 is served, so requests to broadcast address 0 are dropped. Under the
		// Modbus standard, a slave carries out a broadcast write without replying.
		if (request[0] != 1 || (request[request.length - 2] & 0xFF) != (crc & 0xFF)
				|| (request[request.length - 1] & 0xFF) != (crc >> 8)) {
			return;
		}
		reloadIfChanged();
		send(mPort, reply(request));
	}

	private synchronized byte[] reply(byte[] request) {
		int address = ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
		int count = ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(1);
		// A zero count or a count over 125 gets exception 2 here. The Modbus standard answers a
		// bad quantity with exception 3 and keeps code 2 for addresses out of range. For function
		// 16 the standard also caps the count at 123 and requires the byte count to be twice the
		// count, which is not checked here.
		if (count == 0 || count > 125 || address + count > mRegisters.length) {
			reply.write(request[1] | 0x80);
			reply.write(2);
		} else if (request[1] == 3) {
			reply.write(3);
			reply.write(2 * count);
			for (int i = 0; i < count; i++) {
				reply.write(mRegisters[address + i] >> 8);
				reply.write(mRegisters[address + i]);
			}
		} else {
			for (int i = 0; i < count; i++) {
				mRegisters[address + i] = ((request[7 + 2 * i] & 0xFF) << 8) | (request[8 + 2 * i] & 0xFF);
			}
			for (ModbusField field : mTable.getFields()) {
				if (field.getRegister() >= address && field.getRegister() < address + count) {
					field.setRegisters(Arrays.copyOfRange(mRegisters, field.getRegister(),
							field.getRegister() + field.getRegisterCount()));
					System.out.println("Write: " + field.getName() + " = " + field.getUserValueAsString());
				}
			}
			reply.write(request, 1, 5);
		}
		byte[] frame = Arrays.copyOf(reply.toByteArray(), reply.size() + 2);
		int crc = ModbusCtrl.crc16(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) crc;
		frame[frame.length - 1] = (byte) (crc >> 8);
		return frame;
	}

	private void readPrintScreenCommand() {
		try {
			switch (mPrintPort.readByte(250)) {
			case CMD_START:
				mIsStreaming = true;
				break;
			case CMD_STOP:
				mIsStreaming = false;
				break;
			case CMD_REDRAW:
				sendFrame();
				break;
			default:
				break;
			}
		} catch (SerialPortException e) {
			exitIfLost(e);
		}
	}

	/** Stops the stand-in when a port fails for another reason than a read timeout (socat gone). */
	private static void exitIfLost(SerialPortException e) {
		if (!(e.getCause() instanceof SerialPortTimeoutException)) {
			System.out.println("Port lost, stopping: " + e.getMessage());
			System.exit(1);
		}
	}

	/** Sends the picture: a clipping rectangle, the pixel runs, then a rectangle again to repaint. */
	private synchronized void sendFrame() {
		byte[] rect = { CMD_SET_CLIPPING_RECT, 0, 0, (byte) 128, (byte) 128 };
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(rect, 0, rect.length);
		int run = 0, color = pixel(0);
		for (int i = 0; i <= 128 * 128; i++) {
			int next = i < 128 * 128 ? pixel(i) : -1;
			if (next != color || run == 0xFFFF) {
				frame.write(new byte[] { CMD_SET_PIXEL, (byte) (color >> 16), (byte) (color >> 8), (byte) color,
						(byte) run, (byte) (run >> 8) }, 0, 6);
				color = next;
				run = 0;
			}
			run++;
		}
		frame.write(rect, 0, rect.length);
		send(mPrintPort, frame.toByteArray());
	}

	private int pixel(int i) {
		int x = i % 128, y = i / 128;
		return x < mImage.getWidth() && y < mImage.getHeight() ? mImage.getRGB(x, y) & 0xFFFFFF : 0;
	}

	private static void send(SerialPortJssc port, byte[] bytes) {
		try {
			port.writeBytes(bytes);
		} catch (SerialPortException e) {
			System.out.println("Send failed: " + e.getMessage());
		}
	}
}
