/*
 * Runs PnlStatus against the device process started by TestLink.startStandIn and reads the panel's
 * private labels, panels, buttons and fields by reflection. The cases cover the values, colours,
 * icons and messages shown for ALARM, the DC/DC layout, writes from the two Change dialogs, and
 * values that survive a device frozen with SIGSTOP. setUp builds and selects the panel before any
 * device runs. start then launches the device and turns on port checking only once it serves.
 */
package com.ixnorel.dcw20.tool.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnorel.dcw20.tool.TestLink;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.view.PnlMessages;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PnlStatusTest {
	/**
	 * Input over voltage=1 and Backup=1 give the two messages checked below. Battery cycle=1, with
	 * hour 3 and minute 5, gives the next-cycle text.
	 */
	static final String ALARM = "Operating mode=AC/DC\nInput voltage=24.5\nInput current=1.25\nOutput voltage=24.1\n"
			+ "Battery voltage=26.7\nBattery current=-0.35\nExternal temperature=23.5\nBattery charge percent=60\n"
			+ "Battery charging=1\nInput over voltage=1\nBackup=1\nBattery installation date=01.03.2025\n"
			+ "Battery charge cycles=12\nBattery operating time=70000\nNext battery cycle=15.01.2027\n"
			+ "Battery cycle hour=3\nBattery cycle minute=5\nBattery cycle=1\n";
	private TestLink mLink;
	private Process mStandIn;
	private ModbusCtrl mCtrl;
	private PnlStatus mPanel;

	@Before
	public void setUp() throws Exception {
		mLink = new TestLink();
		mCtrl = new ModbusCtrl(new SerialPortJssc());
		mCtrl.setPortName(mLink.mPort);
		mPanel = new PnlStatus(mCtrl, IxnorelTypes.Device.DCW20.getTableLoader());
		mPanel.onSelectionStateChanged(true);
	}

	/** Connects once the stand-in serves these values: the fields still hold another test's. */
	private void start(String values) throws Exception {
		mStandIn = mLink.startStandIn(values);
		mCtrl.setCheckPort(true);
	}

	@After
	public void tearDown() {
		mLink.close();
	}

	private Object get(String name) throws Exception {
		// Fields are looked up by their private names, so renaming one in PnlStatus makes
		// getDeclaredField throw NoSuchFieldException.
		Field field = PnlStatus.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(mPanel);
	}

	private String text(String label) throws Exception {
		return ((JLabel) get(label)).getText();
	}

	private void waitText(String label, String text) throws Exception {
		TestLink.waitFor(() -> text.equals(text(label)), 5000);
	}

	@Test
	public void refreshShowsValuesAlarmsAndMessages() throws Exception {
		Set<String> offEventThread = Collections.synchronizedSet(new HashSet<String>());
		// Records the thread name of every repaint request on the panel's components made off the
		// event thread; the set must end empty.
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread() && SwingUtilities.isDescendingFrom(c, mPanel)) {
					offEventThread.add(Thread.currentThread().getName());
				}
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		start(ALARM);
		// Hour 3 and minute 5 show unpadded. The other labels are read only once this one is
		// filled.
		waitText("mLblNextBatCycle", "15.01.2027 @ 3:5");

		assertEquals("24.50 V", text("mLblInU"));
		// With Input over voltage=1 in the values, the input voltage is red and the input icon is
		// source_r.png, while the output voltage stays black.
		assertEquals(Color.RED, ((JLabel) get("mLblInU")).getForeground());
		assertTrue(text("mLblIconIn").contains("source_r.png"));
		assertEquals(Color.BLACK, ((JLabel) get("mLblOutU")).getForeground());
		assertEquals("1.25 A", text("mLblInI"));
		assertEquals("-0.35 A", text("mLblBatI"));
		assertEquals("60 %", text("mLblBatSoc"));
		assertTrue(((JLabel) get("mLblBatT")).isVisible());
		assertEquals("23.5 °C", text("mLblBatT"));
		assertEquals("01.03.2025", text("mLblBatInstallationDate"));
		assertEquals("70000 h", text("mLblBatOperatingHours"));
		assertTrue(((JButton) get("mBtnChangeBatChargeCycles")).isEnabled());
		PnlMessages messages = (PnlMessages) get("mPnlNotifications");
		// Labels starting with <html> or sitting in a hidden parent are skipped. The rest must
		// read in this order within 2 s.
		TestLink.waitFor(() -> List.of("Backup.", "Input over voltage.").equals(TestLink.find(messages, JLabel.class,
				l -> !l.getText().startsWith("<html>") && l.getParent().isVisible()).stream().map(JLabel::getText)
				.collect(Collectors.toList())), 2000);
		// Charging at 60 %: the icon alternates between levels 3 and 2.
		Set<String> icons = new HashSet<String>();
		// Thirty samples 100 ms apart span about 3 s, enough to see both icon frames. The regex
		// keeps only the PNG file name.
		for (int i = 0; i < 30; i++) {
			icons.add(text("mLblIconBat").replaceAll(".*/(\\w+\\.png).*", "$1"));
			Thread.sleep(100);
		}
		assertEquals(Set.of("batteryCharging3.png", "batteryCharging2.png"), icons);
		// The widgets are changed on the event thread only.
		assertEquals(Set.of(), offEventThread);
	}

	@Test
	public void dcDcModeShowsBatteryAsInputAndHidesBatteryPanels() throws Exception {
		// With no Battery cycle line, the cycle label reads "Battery cycling disabled", and that
		// is the text waited on.
		start("Operating mode=DC/DC\nInput voltage=24.5\nBattery voltage=26.7\n"
				+ "Battery current=-0.35\n");
		waitText("mLblNextBatCycle", "Battery cycling disabled");

		// In DC/DC mode the input labels show the battery voltage 26.7 and current -0.35, not the
		// served input voltage 24.5.
		assertEquals("26.70 V", text("mLblInU"));
		assertEquals("-0.35 A", text("mLblInI"));
		assertEquals("Input (on battery connector)", ((TitledBorder) ((JPanel) get("mPnlSource")).getBorder()).getTitle());
		assertFalse(((JPanel) get("mPnlBat")).isVisible());
		assertFalse(((JPanel) get("mPnlBatInfo")).isVisible());
		assertFalse(((JLabel) get("mLblBatT")).isVisible());
	}

	/** Clicks a Change button and returns the dialog it opens. */
	private JDialog openDialog(String button) throws Exception {
		JButton btn = (JButton) get(button);
		// invokeLater is used because the dialog is modal, and doClick would not return while it
		// is shown.
		SwingUtilities.invokeLater(() -> btn.doClick());
		// Exactly one shown dialog is expected, so a dialog left over from an earlier step makes
		// this wait fail.
		TestLink.waitFor(() -> TestLink.findShown(JDialog.class, d -> true).size() == 1, 5000);
		return TestLink.findShown(JDialog.class, d -> true).get(0);
	}

	private void clickOk(JDialog dialog) throws Exception {
		JButton ok = TestLink.find(dialog, JButton.class, b -> b.getText().equals("Ok")).get(0);
		SwingUtilities.invokeAndWait(() -> ok.doClick());
	}

	@Test
	public void changeWritesInstallationDateAndChargeCycles() throws Exception {
		start(ALARM);
		// Waiting for the charge cycles from ALARM makes sure a poll has completed before the
		// dialogs open.
		waitText("mLblBatChargeCycles", "12");

		JDialog dialog = openDialog("mBtnChangeBatInstallationDate");
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.JUNE, 7, 15, 30, 12);
		TestLink.find(dialog, JSpinner.class, s -> true).get(0).setValue(day.getTime());
		clickOk(dialog);
		waitText("mLblBatInstallationDate", "07.06.2024");
		// The spinner held 15:30:12, yet the field reads back midnight, so only the date part is
		// written.
		assertEquals("07.06.2024 00:00:00.000",
				((com.ixnorel.lib.modbus.model.ModbusField) get("mMbFieldBatteryInstallationDate")).getUserValue()
						.toString());

		dialog = openDialog("mBtnChangeBatChargeCycles");
		((DlgBatteryChargeCycles) dialog).setCycles(345);
		clickOk(dialog);
		waitText("mLblBatChargeCycles", "345");

		// Closing the dialog writes nothing.
		dialog = openDialog("mBtnChangeBatChargeCycles");
		((DlgBatteryChargeCycles) dialog).setCycles(999);
		JDialog closed = dialog;
		// WINDOW_CLOSING acts like closing the dialog from its title bar. 1.5 s later the label
		// must still read 345.
		SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new java.awt.event.WindowEvent(closed,
				java.awt.event.WindowEvent.WINDOW_CLOSING)));
		Thread.sleep(1500);
		assertEquals("345", text("mLblBatChargeCycles"));
	}

	@Test
	public void refreshSurvivesDeviceThatDoesNotAnswer() throws Exception {
		start(ALARM);
		waitText("mLblNextBatCycle", "15.01.2027 @ 3:5");

		// SIGSTOP freezes the device process so requests go unanswered. Two seconds later the
		// labels still show the last values.
		new ProcessBuilder("kill", "-STOP", String.valueOf(mStandIn.pid())).start().waitFor();
		Thread.sleep(2000);
		assertEquals("24.50 V", text("mLblInU"));
		assertEquals("01.03.2025", text("mLblBatInstallationDate"));

		// The new values are written while the device is frozen. After SIGCONT it reloads them,
		// and 25 shows as "25.00 V".
		mLink.setValues(ALARM.replace("Input voltage=24.5", "Input voltage=25"));
		new ProcessBuilder("kill", "-CONT", String.valueOf(mStandIn.pid())).start().waitFor();
		waitText("mLblInU", "25.00 V");
	}
}
