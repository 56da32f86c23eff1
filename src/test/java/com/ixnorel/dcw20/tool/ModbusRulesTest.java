/*
 * Drives ModbusCtrl over a TestLink pty pair, with the test itself answering as the slave. mDevice
 * holds the far end, and answer reads each request byte by byte, then writes a reply whose CRC it
 * computes itself. Reads run on a background thread because readFields waits for a reply the test
 * thread has yet to send. Their exceptions come back through a one-element array polled with
 * waitFor.
 */
package com.ixnorel.dcw20.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Modbus rules the Status tab rests on, with the test as the device on the far end. */
public class ModbusRulesTest {
	private final ModbusTableLoader mTable = IxnorelTypes.Device.DCW20.getTableLoader();
	private TestLink mLink;
	private ModbusCtrl mCtrl;
	private SerialPortJssc mDevice = new SerialPortJssc();

	@Before
	public void setUp() throws Exception {
		mLink = new TestLink();
		mCtrl = new ModbusCtrl(new SerialPortJssc());
		mCtrl.setPortName(mLink.mPort);
		mDevice.open(mLink.mDevPort);
		boolean[] isOpen = new boolean[1];
		mCtrl.addListener(new ModbusCtrl.IModbusCtrl() {
			public void onPortOpen(boolean result) {
				isOpen[0] = result;
			}

			public void onPortClose() {
			}

			public void onRxPkt() {
			}

			public void onTxPkt() {
			}
		});
		mCtrl.setCheckPort(true);
		// setUp returns only once onPortOpen has reported true; after 5 s waitFor throws
		// AssertionError instead.
		TestLink.waitFor(() -> isOpen[0], 5000);
	}

	@After
	public void tearDown() {
		mDevice.close();
		mLink.close();
	}

	/** Answers the next request with the given reply bytes and returns the request. */
	private byte[] answer(int requestLength, boolean isCrcGood, int... reply) throws Exception {
		byte[] request = new byte[requestLength];
		for (int i = 0; i < requestLength; i++) {
			request[i] = mDevice.readByte(2000);
		}
		byte[] frame = new byte[reply.length + 2];
		for (int i = 0; i < reply.length; i++) {
			frame[i] = (byte) reply[i];
		}
		// XOR with 1 flips the lowest CRC bit when isCrcGood is false. The CRC goes out low byte
		// first, as Modbus RTU sends it.
		int crc = ModbusCtrl.crc16(frame, reply.length) ^ (isCrcGood ? 0 : 1);
		frame[reply.length] = (byte) crc;
		frame[reply.length + 1] = (byte) (crc >> 8);
		mDevice.writeBytes(frame);
		return request;
	}

	private void readInBackground(List<ModbusField> fields, Exception[] error) {
		new Thread(() -> {
			try {
				mCtrl.readFields(fields);
			} catch (Exception e) {
				error[0] = e;
			}
		}).start();
	}

	@Test
	public void crcOfKnownRequest() {
		byte[] request = { 1, 3, 0, 0, 0, 10 };
		// The request 01 03 00 00 00 0A has CRC 0xCDC5, which goes on the line as C5 CD.
		assertEquals(0xCDC5, ModbusCtrl.crc16(request, request.length));
	}

	@Test
	public void badCrcAndExceptionReplyThrow() throws Exception {
		List<ModbusField> fields = List.of(mTable.getFieldFromName("Battery current"));
		Exception[] error = new Exception[1];
		readInBackground(fields, error);
		// The eight request bytes are slave, function, two address bytes, two count bytes and two
		// CRC bytes. The reply 01 03 02 00 01 carries one register but a flipped CRC.
		answer(8, false, 1, 3, 2, 0, 1);
		TestLink.waitFor(() -> error[0] != null, 3000);
		assertEquals("Bad CRC", error[0].getMessage());

		error[0] = null;
		readInBackground(fields, error);
		// 0x83 is function 3 with its high bit set, a Modbus exception reply, and its code 2 ends
		// up in the message.
		answer(8, true, 1, 0x83, 2);
		TestLink.waitFor(() -> error[0] != null, 3000);
		assertEquals("Modbus exception 2", error[0].getMessage());
	}

	@Test
	public void decodesBitSignedScaledAndDateFields() throws Exception {
		ModbusField current = mTable.getFieldFromName("Battery current");
		ModbusField discharging = mTable.getFieldFromName("Battery discharging");
		ModbusField charging = mTable.getFieldFromName("Battery charging");
		ModbusField date = mTable.getFieldFromName("Battery installation date");
		Exception[] error = new Exception[1];

		readInBackground(List.of(current), error);
		// 0xFFDD read as signed 16-bit is 65501 - 65536 = -35, shown as "-0.35 A". The request
		// shows the field at register 6, one register long.
		byte[] request = answer(8, true, 1, 3, 2, 0xFF, 0xDD);
		TestLink.waitFor(() -> current.getUserValueAsString().equals("-0.35 A"), 3000);
		assertArrayEquals(new byte[] { 1, 3, 0, 6, 0, 1 }, Arrays.copyOf(request, 6));

		readInBackground(List.of(discharging, charging), error);
		// A single register answers both bit fields: 0x1004 sets discharging and leaves charging
		// clear.
		answer(8, true, 1, 3, 2, 0x10, 0x04);
		TestLink.waitFor(() -> discharging.getUserValueAsBool(), 3000);
		assertFalse(charging.getUserValueAsBool());

		// ms 30500, 13:45, 12 December, 2026
		readInBackground(List.of(date), error);
		// 0x7724 = 119 * 256 + 36 = 30500 ms. A byte count of 8 means the date spans four
		// registers, and the year arrives as 26.
		answer(8, true, 1, 3, 8, 0x77, 0x24, 13, 45, 12, 12, 0, 26);
		TestLink.waitFor(() -> date.getUserValue() != null, 3000);
		assertEquals("12.12.2026 13:45:30.500", date.getUserValue().toString());
		assertTrue(error[0] == null);
	}

	@Test
	public void writesDateRegisters() throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.JUNE, 7, 0, 0, 0);
		day.set(Calendar.MILLISECOND, 0);
		ModbusDateAndTime value = new ModbusDateAndTime(day.getTime());
		value.setMs(1500);
		new Thread(() -> {
			try {
				mCtrl.writeField(mTable.getFieldFromName("Battery installation date"), value);
			} catch (Exception e) {
				fail(e.toString());
			}
		}).start();
		// The 17-byte write is slave, function 16, address 0x0010, count 4, byte count 8, eight
		// data bytes and the CRC, and the reply echoes the address and count. In the expected
		// bytes, 0x05DC is the 1500 ms, hour and minute are 0, 6 and 7 come from 7 June, and 24
		// comes from 2024.
		byte[] request = answer(17, true, 1, 16, 0, 16, 0, 4);
		assertArrayEquals(new byte[] { 1, 16, 0, 16, 0, 4, 8, 0x05, (byte) 0xDC, 0, 0, 6, 7, 0, 24 },
				Arrays.copyOf(request, 15));
	}
}
