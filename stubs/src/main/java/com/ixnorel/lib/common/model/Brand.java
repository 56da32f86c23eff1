// Stand-in for the maker's library enum (not available): the brands the program is sold under.
package com.ixnorel.lib.common.model;

public enum Brand {
	NONE("NB"), IXNOREL(""), LUTZE("LUTZE");

	private final String mSuffix;

	Brand(String suffix) {
		mSuffix = suffix;
	}

	public String getSuffix() {
		return mSuffix;
	}
}
