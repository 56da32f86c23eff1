// Stand-in for the maker's library class (not available): sets the Swing look and feel.
package com.ixnorel.lib.common;

import javax.swing.UIManager;

public class IxnorelLookAndFeel {
	public static void setAsCurrent() {
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
