// Stand-in for the maker's library class (not available): the brand in use and the known devices,
// each with its USB VID:PID, main firmware name and Modbus register table.
package com.ixnorel.lib.common;

import com.ixnorel.lib.common.model.Brand;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

public class IxnorelTypes {
	private static Brand sBrand = Brand.IXNOREL;

	public static void setBrand(Brand brand) {
		sBrand = brand;
	}

	public enum Device {
		/** The USB VID:PID is the device stand-in's own pair (see README). */
		DCW20(0x1209, 0xDC20, "DCW20", "/com/ixnorel/lib/resources/dcw20.csv"),
		UNKNOWN(0, 0, "", null);

		private final int mVid;
		private final int mPid;
		private final MainFw mMainFw;
		private final String mTablePath;
		private ModbusTableLoader mTableLoader;

		Device(int vid, int pid, String fw, String tablePath) {
			mVid = vid;
			mPid = pid;
			mMainFw = new MainFw(fw);
			mTablePath = tablePath;
		}

		public static Device lookupVidPid(int vid, int pid) {
			for (Device device : values()) {
				if (device.mVid == vid && device.mPid == pid) {
					return device;
				}
			}
			return UNKNOWN;
		}

		public MainFw getMainFw() {
			return mMainFw;
		}

		public synchronized ModbusTableLoader getTableLoader() {
			if (mTableLoader == null && mTablePath != null) {
				mTableLoader = new ModbusTableLoader(Device.class.getResourceAsStream(mTablePath));
			}
			return mTableLoader;
		}
	}

	public static class MainFw {
		private final String mFw;

		MainFw(String fw) {
			mFw = fw;
		}

		public String getFw() {
			return mFw;
		}
	}
}
