// Stand-in for the maker's device console (not available): lists the serial ports named in the
// system property devcon.ports ("NAME=VID:PID,..." in hex) whose device file exists.
package com.ixnorel.lib.devcon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Devcon {
	public static class PortDescriptor {
		private final String mName;
		private final int mVid;
		private final int mPid;

		PortDescriptor(String name, int vid, int pid) {
			mName = name;
			mVid = vid;
			mPid = pid;
		}

		public String getName() {
			return mName;
		}

		public int getVid() {
			return mVid;
		}

		public int getPid() {
			return mPid;
		}
	}

	public static List<PortDescriptor> listPortsDescriptor() {
		List<PortDescriptor> descriptors = new ArrayList<PortDescriptor>();
		for (String entry : System.getProperty("devcon.ports", "").split(",")) {
			int eq = entry.lastIndexOf('=');
			if (eq > 0 && new File(entry.substring(0, eq).trim()).exists()) {
				String[] ids = entry.substring(eq + 1).trim().split(":");
				descriptors.add(new PortDescriptor(entry.substring(0, eq).trim(), Integer.parseInt(ids[0], 16),
						Integer.parseInt(ids[1], 16)));
			}
		}
		return descriptors;
	}
}
