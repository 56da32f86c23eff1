// Stand-in for the maker's library class (not available): a date and time held in 4 Modbus
// registers as in IEC 60870-5 CP56Time2a: milliseconds within the minute, minutes, hours, day of
// month, month and year (two digits, from 2000).
package com.ixnorel.lib.modbus.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ModbusDateAndTime {
	public static final SimpleDateFormat DATE_FORMATTER_DATE_ONLY = new SimpleDateFormat("dd.MM.yyyy");

	private final Calendar mCalendar = Calendar.getInstance();

	public ModbusDateAndTime(Date date) {
		mCalendar.setTime(date);
	}

	/** Decodes the 4 registers: ms; hours << 8 | minutes; month << 8 | day; year. */
	static ModbusDateAndTime fromRegisters(int[] regs) {
		ModbusDateAndTime dateAndTime = new ModbusDateAndTime(new Date(0));
		Calendar c = dateAndTime.mCalendar;
		c.clear();
		c.set(2000 + (regs[3] & 0x7F), ((regs[2] >> 8) & 0x0F) - 1, regs[2] & 0x1F, (regs[1] >> 8) & 0x1F,
				regs[1] & 0x3F);
		dateAndTime.setMs(regs[0]);
		return dateAndTime;
	}

	int[] toRegisters() {
		Calendar c = mCalendar;
		int ms = c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND);
		return new int[] { ms, (c.get(Calendar.HOUR_OF_DAY) << 8) | c.get(Calendar.MINUTE),
				((c.get(Calendar.MONTH) + 1) << 8) | c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR) - 2000 };
	}

	public void setHour(int hour) {
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
	}

	public void setMinutes(int minutes) {
		mCalendar.set(Calendar.MINUTE, minutes);
	}

	/** Milliseconds within the minute (0 to 59999). */
	public void setMs(int ms) {
		mCalendar.set(Calendar.SECOND, ms / 1000);
		mCalendar.set(Calendar.MILLISECOND, ms % 1000);
	}

	public String toStringDateOnly() {
		synchronized (DATE_FORMATTER_DATE_ONLY) {
			return DATE_FORMATTER_DATE_ONLY.format(mCalendar.getTime());
		}
	}

	@Override
	public String toString() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS").format(mCalendar.getTime());
	}
}
