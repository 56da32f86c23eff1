// Stand-in for the maker's library panel (not available): its content is the maker's, not this
// program's, so it stays empty.
package com.ixnorel.lib.modbus.view;

import javax.swing.JPanel;

public class PnlTcpConnections extends JPanel {

	private static final long serialVersionUID = 1L;
}
