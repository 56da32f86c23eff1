// Stand-in for the maker's library class (not available): a major.minor software version (sub version 0).
package com.ixnorel.lib.common;

public class Version {
	private final int mMajor;
	private final int mMinor;

	public Version(int major, int minor) {
		mMajor = major;
		mMinor = minor;
	}

	public int getVersionMajor() {
		return mMajor;
	}

	public int getVersionMinor() {
		return mMinor;
	}

	public int getVersionSub() {
		return 0;
	}

	@Override
	public String toString() {
		return mMajor + "." + mMinor;
	}

	public String toStringSub() {
		return toString() + "." + getVersionSub();
	}
}
