// Stand-in for the maker's library class (not available): calls whose checked exceptions are swallowed.
package com.ixnorel.lib.common;

public class QuietWrapper {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
