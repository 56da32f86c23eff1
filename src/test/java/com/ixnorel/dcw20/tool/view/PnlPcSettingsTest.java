/*
 * Checks PnlPcSettings against CfgSw and its per-brand Preferences nodes. A PC shutdown request
 * from the device process runs the configured task and logs "shutdown -h now" only while the flag
 * is set. Settings changed under one brand come back for that brand only. Clearing "Automatic
 * update" in ViewDcw20Tool reaches both CfgSw and the lutze node. CfgSw holds static state, so
 * each test calls CfgSw.init with its brand before building panels.
 */
package com.ixnorel.dcw20.tool.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnorel.dcw20.tool.Dcw20Tool;
import com.ixnorel.dcw20.tool.TestLink;
import com.ixnorel.dcw20.tool.model.CfgSw;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class PnlPcSettingsTest {
	private static Preferences node(String brand) {
		// For brand lutze this names the one-level node
		// "com.ixnorel.dcw20.tool.model.cfgsw.lutze": the dots stay inside the name, and the whole
		// name is lower-cased.
		return Preferences.userRoot().node((CfgSw.class.getName() + "." + brand).toLowerCase());
	}

	@Before
	public void setUp() throws Exception {
		// Clearing both nodes keeps values saved by earlier runs from leaking into these checks.
		node("none").clear();
		node("lutze").clear();
	}

	@Test
	public void shutdownRequestRunsTaskWithInhibitOnAndNothingWhileFlagClear() throws Exception {
		CfgSw.init(new String[] { "brandNone" });
		CfgSw.setIsInhibitShutdown(true);
		File marker = new File(Files.createTempDirectory("task").toFile(), "done");
		// The task creates the marker file, so the file's existence shows that the task ran.
		CfgSw.setTaskBeforeShutdown("touch " + marker);
		StringBuilder log = new StringBuilder();
		// Collects the global logger's messages so the test can look for the shutdown command
		// text.
		Logger.getLogger("global").addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.append(record.getMessage()).append('\n');
			}

			public void flush() {
			}

			public void close() {
			}
		});
		TestLink link = new TestLink();
		try {
			link.startStandIn("PC shutdown=0\n");
			ModbusCtrl ctrl = new ModbusCtrl(new SerialPortJssc());
			ctrl.setPortName(link.mPort);
			new PnlPcSettings(ctrl, IxnorelTypes.Device.DCW20.getTableLoader());
			ctrl.setCheckPort(true);
			// Three seconds of polling with PC shutdown=0 must leave no marker and no logged
			// message.
			Thread.sleep(3000);
			assertFalse(marker.exists());
			assertEquals("", log.toString());

			assertTrue(CfgSw.isInhibitShutdown());
			// setValues dates the file 2 s ahead, so the device process sees a changed
			// modification time and reloads it.
			link.setValues("PC shutdown=1\n");
			TestLink.waitFor(() -> marker.exists() && log.toString().contains("shutdown -h now"), 5000);

			// The flag is cleared and the polls get 1.5 s to see it before the marker is removed.
			// Had the task run again, the marker would be back 2.5 s later.
			link.setValues("PC shutdown=0\n");
			Thread.sleep(1500);
			marker.delete();
			Thread.sleep(2500);
			assertFalse(marker.exists());
		} finally {
			link.close();
		}
	}

	@Test
	public void settingsRoundTripThroughOneBrandsPreferences() throws Exception {
		CfgSw.init(new String[] { "brandLutze" });
		PnlPcSettings panel = new PnlPcSettings(new ModbusCtrl(new SerialPortJssc()),
				IxnorelTypes.Device.DCW20.getTableLoader());
		List<JCheckBox> checks = TestLink.find(panel, JCheckBox.class, c -> true);
		File marker = new File(Files.createTempDirectory("task").toFile(), "test");
		// The marker is checked as soon as invokeAndWait returns, so the Test button's run of the
		// task must have created it by then.
		SwingUtilities.invokeAndWait(() -> {
			checks.get(1).doClick();
			checks.get(2).doClick();
			TestLink.find(panel, JSpinner.class, s -> true).get(0).setValue(42);
			// Matching the exact class skips JTextField subclasses, such as the formatted text
			// field inside the JSpinner editor.
			TestLink.find(panel, JTextField.class, t -> t.getClass() == JTextField.class).get(0).setText("touch " + marker);
			TestLink.find(panel, JButton.class, b -> b.getText().equals("Test")).get(0).doClick();
		});
		assertTrue(marker.exists());

		// Brand none still shows its defaults after the lutze changes, so each brand keeps its own
		// node.
		CfgSw.init(new String[] { "brandNone" });
		assertFalse(CfgSw.isStartInTray() || CfgSw.isInhibitShutdown());
		assertEquals(5, CfgSw.getTaskBeforeShutdownTimeout());
		assertEquals("", CfgSw.getTaskBeforeShutdown());

		CfgSw.init(new String[] { "brandLutze" });
		// A fresh panel under lutze must read the two clicks, the 42 and the task text back from
		// the lutze node.
		PnlPcSettings again = new PnlPcSettings(new ModbusCtrl(new SerialPortJssc()),
				IxnorelTypes.Device.DCW20.getTableLoader());
		List<JCheckBox> shown = TestLink.find(again, JCheckBox.class, c -> true);
		assertFalse(shown.get(0).isSelected());
		assertTrue(shown.get(1).isSelected() && shown.get(2).isSelected());
		assertEquals(42, TestLink.find(again, JSpinner.class, s -> true).get(0).getValue());
		assertEquals("touch " + marker, TestLink.find(again, JTextField.class, t -> t.getClass() == JTextField.class).get(0).getText());
	}

	@Test
	public void automaticUpdateToggleReachesCfgSwAndStopsNextCheck() throws Exception {
		File dir = Files.createTempDirectory("updater").toFile();
		// 9.0 is newer than the tool's version, so the start below shows a frame only if the
		// update check is skipped.
		Files.writeString(new File(dir, "POWERMASTER-CDCW20-LUTZE.xml").toPath(), "<version>9.0</version>");
		System.setProperty("updater.url", dir.getPath());
		CfgSw.init(new String[] { "brandLutze" });
		ViewDcw20Tool view = new ViewDcw20Tool(new ModbusCtrl(new SerialPortJssc()));
		JCheckBox automaticUpdate = TestLink.find(view, JCheckBox.class,
				c -> c.getText().equals("Automatic update")).get(0);
		// The box starts selected because setUp cleared the lutze node.
		assertTrue(automaticUpdate.isSelected());

		SwingUtilities.invokeAndWait(() -> automaticUpdate.doClick());
		assertFalse(CfgSw.isCheckForUpdate());
		// With true as the default, only a stored false passes this check.
		assertFalse(node("lutze").getBoolean("is_check_for_update", true));

		Dcw20Tool.main(new String[] { "brandLutze" });
		assertEquals(1, TestLink.findShown(JFrame.class, f -> true).size());
	}
}
