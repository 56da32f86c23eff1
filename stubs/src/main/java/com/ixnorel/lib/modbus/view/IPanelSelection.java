// Stand-in for the maker's library interface (not available): told whether its tab is the shown one.
package com.ixnorel.lib.modbus.view;

public interface IPanelSelection {
	void onSelectionStateChanged(boolean state);
}
