// Stand-in for the maker's library class (not available): the operating system kind.
package com.emb.lib;

public class NativeSystemInfo {
	public enum OsType {
		WINDOWS, LINUX, MAC, OTHER
	}

	public static OsType getOsType() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("windows")) {
			return OsType.WINDOWS;
		} else if (os.contains("linux")) {
			return OsType.LINUX;
		} else if (os.contains("mac")) {
			return OsType.MAC;
		}
		return OsType.OTHER;
	}
}
