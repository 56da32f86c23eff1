// Stand-in for the maker's library class (not available): a major.minor(.sub) software version.
package com.ixnorel.lib.common;

public class Version {
	private final int mMajor;
	private final int mMinor;
	private final int mSub;

	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	public Version(int major, int minor, int sub) {
		mMajor = major;
		mMinor = minor;
		mSub = sub;
	}

	public int getVersionMajor() {
		return mMajor;
	}

	public int getVersionMinor() {
		return mMinor;
	}

	public int getVersionSub() {
		return mSub;
	}

	@Override
	public String toString() {
		return mMajor + "." + mMinor;
	}

	public String toStringSub() {
		return toString() + "." + mSub;
	}
}
