// Stand-in for the maker's library class (not available): one named value of a Modbus register
// table, with its raw registers and its user value (scaled number with unit, bit, label or date).
package com.ixnorel.lib.modbus.model;

import java.util.Arrays;
import java.util.Locale;

public class ModbusField {
	public enum Kind {
		U16, S16, U32, BIT, ENUM, DATE
	}

	private final String mName;
	private final int mRegister;
	private final Kind mKind;
	private final int mBit;
	private final double mScale;
	private final String mUnit;
	private final Long mInvalidRaw;
	private final String[] mLabels;
	private long mRaw;
	private ModbusDateAndTime mDate;
	private boolean mIsRead;

	public ModbusField(String name, int register, Kind kind, int bit, double scale, String unit, Long invalidRaw,
			String[] labels) {
		mName = name;
		mRegister = register;
		mKind = kind;
		mBit = bit;
		mScale = scale;
		mUnit = unit;
		mInvalidRaw = invalidRaw;
		mLabels = labels;
	}

	public String getName() {
		return mName;
	}

	public Kind getKind() {
		return mKind;
	}

	public Long getInvalidRaw() {
		return mInvalidRaw;
	}

	public int getRegister() {
		return mRegister;
	}

	public int getRegisterCount() {
		return mKind == Kind.U32 ? 2 : mKind == Kind.DATE ? 4 : 1;
	}

	/** Sets the value from the field's registers, as read from the device. */
	public synchronized void setRegisters(int[] regs) {
		switch (mKind) {
		case S16:
			mRaw = (short) regs[0];
			break;
		case U32:
			mRaw = ((long) regs[0] << 16) | regs[1];
			break;
		case BIT:
			mRaw = (regs[0] >> mBit) & 1;
			break;
		case DATE:
			mDate = ModbusDateAndTime.fromRegisters(regs);
			break;
		default:
			mRaw = regs[0];
			break;
		}
		mIsRead = true;
	}

	/**
	 * Encodes a user value (a Number, a Boolean, a label or a ModbusDateAndTime) into the field's
	 * registers; a bit field gives its register with only that bit set or clear.
	 */
	public int[] toRegisters(Object value) {
		switch (mKind) {
		case DATE:
			return ((ModbusDateAndTime) value).toRegisters();
		case BIT:
			return new int[] { Boolean.TRUE.equals(value) ? 1 << mBit : 0 };
		case ENUM:
			if (value instanceof String) {
				value = Arrays.asList(mLabels).indexOf(value);
			}
			return new int[] { ((Number) value).intValue() & 0xFFFF };
		default:
			long raw = Math.round(((Number) value).doubleValue() / mScale);
			if (mKind == Kind.U32) {
				return new int[] { (int) (raw >> 16) & 0xFFFF, (int) raw & 0xFFFF };
			}
			return new int[] { (int) raw & 0xFFFF };
		}
	}

	public synchronized Object getUserValue() {
		switch (mKind) {
		case BIT:
			return mRaw != 0;
		case ENUM:
			return mRaw < mLabels.length ? mLabels[(int) mRaw] : String.valueOf(mRaw);
		case DATE:
			return mDate;
		default:
			if (mScale == 1) {
				return mRaw;
			}
			return mRaw * mScale;
		}
	}

	public synchronized String getUserValueAsString() {
		Object value = getUserValue();
		switch (mKind) {
		case BIT:
			return mRaw != 0 ? "1" : "0";
		case ENUM:
			return (String) value;
		case DATE:
			return mDate == null ? "" : mDate.toStringDateOnly();
		default:
			int decimals = Math.max(0, (int) Math.ceil(-Math.log10(mScale) - 1e-9));
			String text = String.format(Locale.US, "%." + decimals + "f", ((Number) value).doubleValue());
			return mUnit.isEmpty() ? text : text + " " + mUnit;
		}
	}

	public int getUserValueAsInteger() {
		return (int) Math.round(getUserValueAsDouble());
	}

	public synchronized double getUserValueAsDouble() {
		Object value = getUserValue();
		return value instanceof Number ? ((Number) value).doubleValue() : mRaw;
	}

	public boolean getUserValueAsBool() {
		return getUserValueAsDouble() != 0;
	}

	/** False before the first read and while the raw value is the field's invalid one. */
	public synchronized boolean isDataValid() {
		return mIsRead && (mInvalidRaw == null || mInvalidRaw != mRaw);
	}
}
