/*
 * Shows the live state of a Modbus-connected power device in a Swing panel, and lets the user
 * rewrite the battery installation date and charge-cycle counter. The constructor registers the
 * panel as a listener of the controller, looks up named fields from the table loader, binds alert
 * messages to flag fields, builds the widgets, and starts a polling thread that calls
 * refreshAllFields about every 500 ms. A refresh only runs while the port is connected
 * (onPortOpen/onPortClose) and the panel is selected (onSelectionStateChanged). It reads every
 * listed field in one batch off the event thread, then updates labels, colours, icons and the
 * messages panel on the Swing event thread. The two Change buttons write single fields through the
 * same controller.
 */
package com.ixnorel.dcw20.tool.view;

import com.ixnorel.lib.common.DlgDatePicker;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.view.PnlMessage;
import com.ixnorel.lib.common.view.PnlMessages;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;
import com.ixnorel.lib.modbus.view.IPanelSelection;
import com.ixnorel.lib.modbus.view.PnlMbMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Panel providing a status view of the device.
 */
public class PnlStatus extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection {

	private static final long serialVersionUID = -4664089542591741098L;

	/**
	 * Controller shared by reads and writes: the whole field list is read through it on each
	 * refresh, the two Change buttons write through it, and its port open/close callbacks drive
	 * mIsConnected.
	 */
	private final ModbusCtrl mCtrl;
	/**
	 * Used only while the constructor runs, to resolve each Modbus field from its exact table name
	 * in initFields.
	 */
	private final ModbusTableLoader mTableLoader;
	/* Status widgets */
	private JLabel mLblIconIn, mLblIconLoad, mLblIconBat, mLblIconAux;
	private JLabel mLblInI, mLblInU;
	private JLabel mLblOutI, mLblOutU;
	private JLabel mLblBatI, mLblBatU, mLblBatT, mLblBatR, mLblBatSoc;
	private JLabel mLblAuxI, mLblAuxU;
	/**
	 * Icon paths are resource URL strings, not images; they are placed in an HTML img tag as label
	 * text, so changing an icon means replacing the label's text.
	 */
	String mIconPathSourceGreen;
	String mIconPathSourceOrange;
	String mIconPathSourceRed;

	String mIconPathLoadGreen;
	String mIconPathLoadOrange;
	String mIconPathLoadRed;

	String mIconPathBatOrange;
	String mIconPathBatRed;
	/**
	 * Five-step icon sets indexed by the 0..4 result of getBatteryPathIndex; all five slots are
	 * filled in initIcons.
	 */
	String[] mIconPathBatGreenArray = new String[5];
	/**
	 * Charging and discharging sets are indexed by a level that refresh keeps in 0..4 by raising
	 * level 0 to 1 before subtracting the animation step.
	 */
	String[] mIconPathBatChargingArray = new String[5];
	String[] mIconPathBatDischargingArray = new String[5];

	String mIconPathAuxGreen;
	String mIconPathAuxOrange;
	String mIconPathAuxRed;
	/**
	 * Battery info labels are rewritten on every refresh from the installation date, operating
	 * time, charge cycles and battery cycle fields.
	 */
	private JLabel mLblBatInstallationDate;
	/**
	 * Disabled until the port reports open, and disabled again on close or on a failed open.
	 */
	private JButton mBtnChangeBatInstallationDate;
	private JLabel mLblBatOperatingHours;
	private JLabel mLblBatChargeCycles;
	private JButton mBtnChangeBatChargeCycles;
	private JLabel mLblNextBatCycle;
	/**
	 * Caption for the internal resistance row; it starts hidden and the first refresh makes it
	 * visible for good.
	 */
	private JLabel mLblNameBatR;
	/**
	 * Caption for the temperature row; it is visible only while the external temperature field
	 * holds valid data.
	 */
	private JLabel mLblNameBatT;
	/* Modbus fields */
	private ModbusField mMbFieldOperatingMode;
	
	/**
	 * Input voltage and current appear in the Input box only outside DC/DC mode; in DC/DC mode the
	 * battery values are shown there instead.
	 */
	private ModbusField mMbFieldInU;
	private ModbusField mMbFieldInI;
	
	private ModbusField mMbFieldOutU;
	private ModbusField mMbFieldOutI;
	
	/**
	 * Battery voltage and current feed the Battery box and, in DC/DC mode, the Input box as well.
	 */
	private ModbusField mMbFieldBatU;
	private ModbusField mMbFieldBatI;
	
	private ModbusField mMbFieldAuxU;
	private ModbusField mMbFieldAuxI;
	
	/**
	 * External temperature: its isDataValid result decides whether the temperature row is shown at
	 * all.
	 */
	private ModbusField mMbFieldExtT;
	private ModbusField mMbFieldBatR;
	/**
	 * Charge percent drives both the SoC text and the icon level chosen by getBatteryPathIndex.
	 */
	private ModbusField mMbFieldBatChargePercent;
	private ModbusField mMbFieldBatC;
	
	/* Fields for decoding status */
	private ModbusField mMbFieldBatteryCharging;
	/**
	 * When floating is the first true state in the icon chain, the full green icon is shown
	 * whatever the charge percent.
	 */
	private ModbusField mMbFieldBatteryFloating;
	private ModbusField mMbFieldBatteryDischarging;
	private ModbusField mMbFieldBatteryDisconnected;
	private ModbusField mMbFieldBatteryRiTooHigh;
	private ModbusField mMbFieldBatteryUnderTempterature;
	private ModbusField mMbFieldBatteryOverTempterature;
	private ModbusField mMbFieldBatteryLifetime;
	private ModbusField mMbFieldBatteryFailure;
	private ModbusField mMbFieldBatterySoc25;
	private ModbusField mMbFieldBatteryDischargeOverCurrent;
	private ModbusField mMbFieldBatteryLow;
	private ModbusField mMbFieldBatteryDeepDischarged;
	private ModbusField mMbFieldUsbPowered;
	private ModbusField mMbFieldColdStart;
	private ModbusField mMbFieldPcShutdown;
	private ModbusField mMbFieldPcPowerOff;
	private ModbusField mMbFieldExtTempSensorPresence;
	private ModbusField mMbFieldInhibit;
	private ModbusField mMbFieldOutputDisabled;
	private ModbusField mMbFieldAuxiliaryOutputDisabled;
	private ModbusField mMbFieldBackup;
	private ModbusField mMbFieldInputUnderVoltage;
	private ModbusField mMbFieldInputOverVoltage;
	private ModbusField mMbFieldOutputUnderVoltage;
	private ModbusField mMbFieldOutputOverVoltage;
	private ModbusField mMbFieldOutputOverload;
	private ModbusField mMbFieldInputOverCurrent;
	private ModbusField mMbFieldAuxiliaryOutputOverload;
	private ModbusField mMbFieldExtTempSensorError;
	private ModbusField mMbFieldBackupTimeLeft25;
	private ModbusField mMbFieldWarningOverT;
	private ModbusField mMbFieldErrorOverT;
	private ModbusField mMbFieldOutputShortCircuit;
	/**
	 * Read as a ModbusDateAndTime and shown as date only; the date button writes it back with
	 * hour, minutes and ms set to zero.
	 */
	private ModbusField mMbFieldBatteryInstallationDate;
	/**
	 * Shown as text on each refresh and overwritten by the charge-cycles button with the value
	 * picked in its dialog.
	 */
	private ModbusField mMbFieldBatteryChageCycles;
	private ModbusField mMbFieldBatteryOperatingHours;
	/**
	 * Next cycle, hour and minute are joined into one label, but only when battery cycling is
	 * enabled and no cycle is in progress.
	 */
	private ModbusField mMbFieldNextBatteryCycle;
	private ModbusField mMbFieldBatteryCycleHour;
	private ModbusField mMbFieldBatteryCycleMinute;
	private ModbusField mMbFieldBatteryCycleInProgress;
	private ModbusField mMbFieldBatteryCycleEnabled;
	
	/* Fields to read and messages */
	private List<ModbusField> mMbFields;
	/**
	 * Each entry pairs a title and a detail text with one flag field; the list is handed to
	 * PnlMessages, and that panel's update is called at the end of every UI refresh.
	 */
	private List<PnlMessage> mMessages;
	/**
	 * Built from mMessages inside initComponents, so initMessages must already have run.
	 */
	private PnlMessages mPnlNotifications;
	/**
	 * Written from the controller's callbacks and read by the polling and refresh threads;
	 * volatile makes each write visible to those threads without locking.
	 */
	private volatile boolean mIsConnected;
	/**
	 * Set by onSelectionStateChanged; while false, refreshAllFields returns at once, so no Modbus
	 * traffic comes from this panel.
	 */
	private volatile boolean mIsPanelVisible;

	/**
	 * Incremented once at the end of every refresh; its parity makes the charging or discharging
	 * icon alternate between two neighbouring levels. It is reset to 0 in every other battery
	 * state.
	 */
	private int mChargeCounter;

	/**
	 * Kept as fields, unlike the Aux box, because refresh changes the Input border title and hides
	 * the Battery and Battery info boxes in DC/DC mode.
	 */
	private JPanel mPnlSource;
	private JPanel mPnlLoad;
	private JPanel mPnlBat;
	private JPanel mPnlBatInfo;
	
	/**
	 * Constructor
	 * 
	 * @param ctrl
	 * @param tableLoader
	 */
	public PnlStatus(ModbusCtrl ctrl, ModbusTableLoader tableLoader) {
		// The controller and loader must be set first: the init methods and the listener callbacks
		// use them.
		mCtrl = ctrl;
		mTableLoader = tableLoader;
		mCtrl.addListener(this);

		// Order matters. Icons come before components because labels embed the icon paths. Fields
		// come before messages because each message binds a field. Messages come before components
		// because PnlMessages is built from the list. Components come last because they start the
		// polling thread, which needs everything else.
		initIcons();
		initFields();
		initMessages();
		initComponents();
	}

	private void initIcons() {
		// Each resource is resolved on the classpath and kept as its URL string, ready to be
		// inserted into an HTML img tag.
		mIconPathSourceGreen = getClass().getResource("/com/ixnorel/dcw20/resources/images/source_g.png").toString();
		mIconPathSourceOrange = getClass().getResource("/com/ixnorel/dcw20/resources/images/source_o.png").toString();
		mIconPathSourceRed = getClass().getResource("/com/ixnorel/dcw20/resources/images/source_r.png").toString();

		mIconPathLoadGreen = getClass().getResource("/com/ixnorel/dcw20/resources/images/load_g.png").toString();
		mIconPathLoadOrange = getClass().getResource("/com/ixnorel/dcw20/resources/images/load_o.png").toString();
		mIconPathLoadRed = getClass().getResource("/com/ixnorel/dcw20/resources/images/load_r.png").toString();

		// Battery sets hold five steps, 0 (lowest) to 4 (full), matching the index bands of
		// getBatteryPathIndex.
		mIconPathBatGreenArray[0] = getClass().getResource("/com/ixnorel/dcw20/resources/images/battery_g0.png")
				.toString();
		mIconPathBatGreenArray[1] = getClass().getResource("/com/ixnorel/dcw20/resources/images/battery_g1.png")
				.toString();
		mIconPathBatGreenArray[2] = getClass().getResource("/com/ixnorel/dcw20/resources/images/battery_g2.png")
				.toString();
		mIconPathBatGreenArray[3] = getClass().getResource("/com/ixnorel/dcw20/resources/images/battery_g3.png")
				.toString();
		mIconPathBatGreenArray[4] = getClass().getResource("/com/ixnorel/dcw20/resources/images/battery_g4.png")
				.toString();

		mIconPathBatChargingArray[0] = getClass().getResource("/com/ixnorel/dcw20/resources/images/batteryCharging0.png")
				.toString();
		mIconPathBatChargingArray[1] = getClass().getResource("/com/ixnorel/dcw20/resources/images/batteryCharging1.png")
				.toString();
		mIconPathBatChargingArray[2] = getClass().getResource("/com/ixnorel/dcw20/resources/images/batteryCharging2.png")
				.toString();
		mIconPathBatChargingArray[3] = getClass().getResource("/com/ixnorel/dcw20/resources/images/batteryCharging3.png")
				.toString();
		mIconPathBatChargingArray[4] = getClass().getResource("/com/ixnorel/dcw20/resources/images/batteryCharging4.png")
				.toString();

		mIconPathBatDischargingArray[0] = getClass()
				.getResource("/com/ixnorel/dcw20/resources/images/batteryDischarging0.png").toString();
		mIconPathBatDischargingArray[1] = getClass()
				.getResource("/com/ixnorel/dcw20/resources/images/batteryDischarging1.png").toString();
		mIconPathBatDischargingArray[2] = getClass()
				.getResource("/com/ixnorel/dcw20/resources/images/batteryDischarging2.png").toString();
		mIconPathBatDischargingArray[3] = getClass()
				.getResource("/com/ixnorel/dcw20/resources/images/batteryDischarging3.png").toString();
		mIconPathBatDischargingArray[4] = getClass()
				.getResource("/com/ixnorel/dcw20/resources/images/batteryDischarging4.png").toString();

		mIconPathBatOrange = getClass().getResource("/com/ixnorel/dcw20/resources/images/battery_o.png").toString();
		mIconPathBatRed = getClass().getResource("/com/ixnorel/dcw20/resources/images/battery_r.png").toString();

		mIconPathAuxGreen = getClass().getResource("/com/ixnorel/dcw20/resources/images/aux_g.png").toString();
		mIconPathAuxOrange = getClass().getResource("/com/ixnorel/dcw20/resources/images/aux_o.png").toString();
		mIconPathAuxRed = getClass().getResource("/com/ixnorel/dcw20/resources/images/aux_r.png").toString();
	}

	/**
	 * Initialize modbus fields to display status
	 */
	private void initFields() {
		/* Status widget fields */
		mMbFieldOperatingMode = mTableLoader.getFieldFromName("Operating mode");
		// Lookups use the exact spelled names from the Modbus table; a changed name in the table
		// must be changed here too, because every later read of these fields relies on this
		// lookup.
		mMbFieldInU = mTableLoader.getFieldFromName("Input voltage");
		mMbFieldInI = mTableLoader.getFieldFromName("Input current");
		mMbFieldOutU = mTableLoader.getFieldFromName("Output voltage");
		mMbFieldOutI = mTableLoader.getFieldFromName("Output current");
		mMbFieldBatU = mTableLoader.getFieldFromName("Battery voltage");
		mMbFieldBatI = mTableLoader.getFieldFromName("Battery current");

		mMbFieldAuxU = mTableLoader.getFieldFromName("Auxiliary voltage");
		mMbFieldAuxI = mTableLoader.getFieldFromName("Auxiliary current");
		mMbFieldExtT = mTableLoader.getFieldFromName("External temperature");
		mMbFieldBatR = mTableLoader.getFieldFromName("Battery internal resistance");
		mMbFieldBatChargePercent = mTableLoader.getFieldFromName("Battery charge percent");
		mMbFieldBatC = mTableLoader.getFieldFromName("Battery charge capacity");

		/* Fields for decoding status */
		mMbFieldBatteryCharging = mTableLoader.getFieldFromName("Battery charging");
		mMbFieldBatteryFloating = mTableLoader.getFieldFromName("Battery floating");
		mMbFieldBatteryDischarging = mTableLoader.getFieldFromName("Battery discharging");
		mMbFieldBatteryDisconnected = mTableLoader.getFieldFromName("Battery disconnected");
		mMbFieldBatteryRiTooHigh = mTableLoader.getFieldFromName("Battery Ri too high");
		mMbFieldBatteryUnderTempterature = mTableLoader
				.getFieldFromName("Battery under temperature");
		mMbFieldBatteryOverTempterature = mTableLoader
				.getFieldFromName("Battery over temperature");
		mMbFieldBatteryLifetime = mTableLoader.getFieldFromName("Battery lifetime elapsed");
		mMbFieldBatteryFailure = mTableLoader.getFieldFromName("Battery charge failure");
		mMbFieldBatterySoc25 = mTableLoader.getFieldFromName("Battery SoC < 25%");
		mMbFieldBatteryDischargeOverCurrent = mTableLoader
				.getFieldFromName("Battery over discharge current");
		mMbFieldBatteryLow = mTableLoader.getFieldFromName("Battery low");
		mMbFieldBatteryDeepDischarged = mTableLoader
				.getFieldFromName("Battery deep discharged");
		mMbFieldUsbPowered = mTableLoader.getFieldFromName("USB powered");
		mMbFieldColdStart = mTableLoader.getFieldFromName("Cold start");
		mMbFieldPcShutdown = mTableLoader.getFieldFromName("PC shutdown");
		mMbFieldPcPowerOff = mTableLoader.getFieldFromName("PC power off");
		mMbFieldExtTempSensorPresence = mTableLoader
				.getFieldFromName("External temp. sensor presence");
		mMbFieldInhibit = mTableLoader.getFieldFromName("Inhibit");
		mMbFieldOutputDisabled = mTableLoader.getFieldFromName("Output disabled");
		mMbFieldAuxiliaryOutputDisabled = mTableLoader
				.getFieldFromName("Auxiliary output disabled");
		mMbFieldBackup = mTableLoader.getFieldFromName("Backup");
		mMbFieldInputUnderVoltage = mTableLoader.getFieldFromName("Input under voltage");
		mMbFieldInputOverVoltage = mTableLoader.getFieldFromName("Input over voltage");
		mMbFieldOutputUnderVoltage = mTableLoader.getFieldFromName("Output under voltage");
		mMbFieldOutputOverVoltage = mTableLoader.getFieldFromName("Output over voltage");
		mMbFieldOutputOverload = mTableLoader.getFieldFromName("Output overload");
		mMbFieldInputOverCurrent = mTableLoader.getFieldFromName("Input over current");
		mMbFieldAuxiliaryOutputOverload = mTableLoader
				.getFieldFromName("Auxiliary output overload");
		mMbFieldExtTempSensorError = mTableLoader.getFieldFromName("External temp. sensor error");
		mMbFieldBackupTimeLeft25 = mTableLoader.getFieldFromName("Backup time left < 25%");
		mMbFieldWarningOverT = mTableLoader.getFieldFromName("Warning over temperature");
		mMbFieldErrorOverT = mTableLoader.getFieldFromName("Error over temperature");
		mMbFieldOutputShortCircuit = mTableLoader.getFieldFromName("Output short circuit");

		/* Fields for battery informations */
		mMbFieldBatteryInstallationDate = mTableLoader
				.getFieldFromName("Battery installation date");
		mMbFieldBatteryChageCycles = mTableLoader.getFieldFromName("Battery charge cycles");
		mMbFieldBatteryOperatingHours = mTableLoader
				.getFieldFromName("Battery operating time");
		mMbFieldNextBatteryCycle = mTableLoader.getFieldFromName("Next battery cycle");
		mMbFieldBatteryCycleHour = mTableLoader.getFieldFromName("Battery cycle hour");
		mMbFieldBatteryCycleMinute = mTableLoader.getFieldFromName("Battery cycle minute");
		mMbFieldBatteryCycleEnabled = mTableLoader.getFieldFromName("Battery cycle");
		mMbFieldBatteryCycleInProgress = mTableLoader.getFieldFromName("Battery cycle in progress");

		/* List of fields to read from the device for display */
		mMbFields = new ArrayList<ModbusField>();
		// This list is what readFields polls as one batch. A field used in refresh but missing
		// here would keep its old value, because this panel would never read it again.
		mMbFields.add(mMbFieldOperatingMode);
		mMbFields.add(mMbFieldInU);
		mMbFields.add(mMbFieldInI);
		mMbFields.add(mMbFieldOutU);
		mMbFields.add(mMbFieldOutI);
		mMbFields.add(mMbFieldBatU);
		mMbFields.add(mMbFieldBatI);
		mMbFields.add(mMbFieldAuxU);
		mMbFields.add(mMbFieldAuxI);
		mMbFields.add(mMbFieldExtT);
		mMbFields.add(mMbFieldBatR);
		mMbFields.add(mMbFieldBatChargePercent);
		mMbFields.add(mMbFieldBatC);
		// The status flags are read with the measurements so that colours, icons and messages
		// reflect the same poll as the values shown.
		mMbFields.add(mMbFieldBatteryCharging);
		mMbFields.add(mMbFieldBatteryFloating);
		mMbFields.add(mMbFieldBatteryDischarging);
		mMbFields.add(mMbFieldBatteryDisconnected);
		mMbFields.add(mMbFieldBatteryRiTooHigh);
		mMbFields.add(mMbFieldBatteryUnderTempterature);
		mMbFields.add(mMbFieldBatteryOverTempterature);
		mMbFields.add(mMbFieldBatteryLifetime);
		mMbFields.add(mMbFieldBatteryFailure);
		mMbFields.add(mMbFieldBatterySoc25);
		mMbFields.add(mMbFieldBatteryDischargeOverCurrent);
		mMbFields.add(mMbFieldBatteryLow);
		mMbFields.add(mMbFieldBatteryDeepDischarged);
		mMbFields.add(mMbFieldUsbPowered);
		mMbFields.add(mMbFieldColdStart);
		mMbFields.add(mMbFieldPcShutdown);
		mMbFields.add(mMbFieldPcPowerOff);
		mMbFields.add(mMbFieldExtTempSensorPresence);
		mMbFields.add(mMbFieldInhibit);
		mMbFields.add(mMbFieldOutputDisabled);
		mMbFields.add(mMbFieldAuxiliaryOutputDisabled);
		mMbFields.add(mMbFieldBackup);
		mMbFields.add(mMbFieldInputUnderVoltage);
		mMbFields.add(mMbFieldInputOverVoltage);
		mMbFields.add(mMbFieldOutputUnderVoltage);
		mMbFields.add(mMbFieldOutputOverVoltage);
		mMbFields.add(mMbFieldOutputOverload);
		mMbFields.add(mMbFieldInputOverCurrent);
		mMbFields.add(mMbFieldAuxiliaryOutputOverload);
		mMbFields.add(mMbFieldExtTempSensorError);
		mMbFields.add(mMbFieldBackupTimeLeft25);
		mMbFields.add(mMbFieldWarningOverT);
		mMbFields.add(mMbFieldErrorOverT);
		mMbFields.add(mMbFieldOutputShortCircuit);
		// The battery info and cycle fields are polled on every refresh too, even though they
		// change rarely.
		mMbFields.add(mMbFieldBatteryInstallationDate);
		mMbFields.add(mMbFieldBatteryChageCycles);
		mMbFields.add(mMbFieldBatteryOperatingHours);
		mMbFields.add(mMbFieldNextBatteryCycle);
		mMbFields.add(mMbFieldBatteryCycleHour);
		mMbFields.add(mMbFieldBatteryCycleMinute);
		mMbFields.add(mMbFieldBatteryCycleEnabled);
		mMbFields.add(mMbFieldBatteryCycleInProgress);
	}

	/**
	 * Initialize possible curent messages to display to user to provide informations.
	 * 
	 */
	private void initMessages() {
		// Messages are added in the order PnlMessages receives them. Flags that are read but have
		// no entry here, such as charging, floating, Inhibit, PC shutdown or PC power off, only
		// affect icons or nothing at all, never the messages panel.
		mMessages = new ArrayList<PnlMessage>();
		mMessages.add(new PnlMbMessage("Cold start.", "System manually started from battery only.",
				mMbFieldColdStart));
		mMessages.add(new PnlMbMessage("USB powered.",
				"Device is powered by USB only, the output and battery charger are disabled.", mMbFieldUsbPowered));
		mMessages
				.add(new PnlMbMessage("Backup.", "System is running on batteries. Check input supply.", mMbFieldBackup));
		mMessages.add(new PnlMbMessage("Output disabled.", "Output is disabled in settings.", mMbFieldOutputDisabled));
		mMessages.add(new PnlMbMessage("Auxiliary output disabled.", "Auxiliary output is disabled in settings.",
				mMbFieldAuxiliaryOutputDisabled));
		mMessages.add(new PnlMbMessage("Battery internal resistance too high.",
				"Check the battery and its connection to the DCW20. Replace the battery if necessary.",
				mMbFieldBatteryRiTooHigh));
		mMessages.add(new PnlMbMessage("Battery lifetime elapsed.", "Replace the battery when possible.",
				mMbFieldBatteryLifetime));
		// Some detail texts contain br tags to break lines inside the detail.
		mMessages.add(new PnlMbMessage("Battery over temperature.",
				"Battery temperature too high. Possible causes are:<br>-Enviroment temperture too high<br>-Incorrect charger parameters set<br>-Faulty battery",
				mMbFieldBatteryOverTempterature));
		mMessages.add(new PnlMbMessage("Battery disconnected.",
				"Battery disconnected. Check the battery and its connection to the device.",
				mMbFieldBatteryDisconnected));
		mMessages.add(new PnlMbMessage("Battery under temperature.",
				"Battery temperature too low. Possible causes are:<br>-Enviroment temperture too low<br>-Incorrect charger parameters set",
				mMbFieldBatteryUnderTempterature));
		mMessages.add(new PnlMbMessage("Battery  failure.",
				"Battery could not be charged correctly. Check battery and charger settings.", mMbFieldBatteryFailure));
		// This message is bound to the external temp. sensor error flag, not to the presence flag.
		mMessages.add(new PnlMbMessage("Battery temperature sensor missing.",
				"Configuration requires the use of the battery temperature sensor. Check sensor connection.",
				mMbFieldExtTempSensorError));
		mMessages.add(new PnlMbMessage("Battery low.", "Battery voltage is low. System may turn OFF soon.",
				mMbFieldBatteryLow));
		mMessages.add(new PnlMbMessage("Battery deep discharged.", "Battery is empty. System will turn OFF.",
				mMbFieldBatteryDeepDischarged));
		mMessages.add(new PnlMbMessage("Input under voltage.", "Input voltage is low. Check input supply.",
				mMbFieldInputUnderVoltage));
		mMessages.add(new PnlMbMessage("Input over voltage.", "Input voltage is high. Check input supply.",
				mMbFieldInputOverVoltage));
		mMessages.add(new PnlMbMessage("Output under voltage.",
				"Output voltage is low. Check output for overload condition.", mMbFieldOutputUnderVoltage));
		mMessages.add(new PnlMbMessage("Output over voltage.", "Output voltage is too high. Check output.",
				mMbFieldOutputOverVoltage));
		mMessages.add(new PnlMbMessage("Output overload.", "Output current is high. Reduce the output load.",
				mMbFieldOutputOverload));
		mMessages.add(new PnlMbMessage("Battery charge < 25%.", "Battery charge is low. System may turn OFF soon.",
				mMbFieldBatterySoc25));
		mMessages.add(new PnlMbMessage("Battery over discharge current.",
				"Battery discharge current is high. Reduce the output load.", mMbFieldBatteryDischargeOverCurrent));
		mMessages.add(new PnlMbMessage("Input over current.", "Input current is high. Reduce the output load.",
				mMbFieldInputOverCurrent));
		mMessages.add(new PnlMbMessage("Auxiliary output over load.",
				"Auxiliary output current is too high. Reduce the auxiliary output load.",
				mMbFieldAuxiliaryOutputOverload));
		mMessages.add(new PnlMbMessage("Backup time is expiring.", "Less then 25% of backup time left.",
				mMbFieldBackupTimeLeft25));
		mMessages.add(new PnlMbMessage("Device temperature is high.",
				"If temperature increases more the device may turn OFF. Check ambient temperature is not too high and ensure enough place is left around the device for ventilation.",
				mMbFieldWarningOverT));
		mMessages.add(new PnlMbMessage("Device temperature is too high.",
				"Device turned OFF. Check ambient temperature is not too high and ensure enough place is left around the device for ventilation.",
				mMbFieldErrorOverT));
		mMessages.add(new PnlMbMessage("Output short circuit detected.",
				"Check output and settings. Reduce the output load.", mMbFieldOutputShortCircuit));
	}

	/**
	 * Initialize GUI components and layout.
	 */
	private void initComponents() {

		/* Main panel */
		setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// The outer grid has a single cell with weight 1 in both directions, so pnlTop fills the
		// whole panel.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 20 };
		gridBagLayout.rowHeights = new int[1];
		gridBagLayout.columnWeights = new double[] { 1.0 };
		gridBagLayout.rowWeights = new double[] { 1.0 };
		setLayout(gridBagLayout);
		{
			JPanel pnlTop = new JPanel();
			pnlTop.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			gridBagLayout = new GridBagLayout();
			// pnlTop columns: 0 is a 4 px margin, 1 to 6 hold the status boxes (each spans six
			// columns), and 7 holds the 200 px messages column. Row 5 takes the extra height so
			// the boxes stay packed at the top.
			gridBagLayout.columnWidths = new int[] {4, 0, 0, 0, 0, 0, 160, 200, 0};
			gridBagLayout.rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
			gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
			gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
			pnlTop.setLayout(gridBagLayout);

			GridBagConstraints gbc_pnlTop = new GridBagConstraints();
			gbc_pnlTop.fill = GridBagConstraints.BOTH;
			gbc_pnlTop.gridx = 0;
			gbc_pnlTop.gridy = 0;
			add(pnlTop, gbc_pnlTop);
			{
				JPanel pnlMessages = new JPanel();
				pnlMessages.setBorder(
						new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Messages", TitledBorder.LEADING, TitledBorder.TOP, null, null));
				GridBagConstraints gbc_pnlMessages = new GridBagConstraints();
				// The messages panel spans rows 0 to 4, alongside all five status boxes.
				gbc_pnlMessages.gridheight = 5;
				gbc_pnlMessages.fill = GridBagConstraints.BOTH;
				gbc_pnlMessages.gridx = 7;
				gbc_pnlMessages.gridy = 0;
				pnlTop.add(pnlMessages, gbc_pnlMessages);
				pnlMessages.setLayout(new BorderLayout(0, 0));
				{
					JScrollPane scrollPane = new JScrollPane();
					scrollPane.setBorder(null);
					pnlMessages.add(scrollPane);
					// With no horizontal scrolling, messages are laid out to the panel width. The
					// 300 px preferred width with zero height leaves the height to the grid.
					scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
					mPnlNotifications = new PnlMessages(mMessages);
					scrollPane.setViewportView(mPnlNotifications);
					scrollPane.setPreferredSize(new Dimension(300, 0));
					mPnlNotifications.setBorder(null);
				}
			}
			{
				mPnlSource = new JPanel();
				mPnlSource.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Input", TitledBorder.LEADING, TitledBorder.TOP, null,
						new Color(0, 0, 0)));
				GridBagConstraints gbc_PnlSource = new GridBagConstraints();
				gbc_PnlSource.gridwidth = 6;
				gbc_PnlSource.fill = GridBagConstraints.BOTH;
				gbc_PnlSource.gridx = 1;
				gbc_PnlSource.gridy = 0;
				pnlTop.add(mPnlSource, gbc_PnlSource);
				{
					GridBagLayout gbl_PnlSource = new GridBagLayout();
					// Box layout: column 0 is the icon (spanning the rows), 1 is a 4 px gap, 2 is
					// the 120 px caption, 3 is the value, and 4 absorbs the spare width.
					gbl_PnlSource.columnWidths = new int[] { 0, 4, 120, 0, 0, 0 };
					gbl_PnlSource.rowHeights = new int[] { 0, 0, 0, 0, 0 };
					gbl_PnlSource.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
					gbl_PnlSource.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
					mPnlSource.setLayout(gbl_PnlSource);
				}
				{
					// The icon is an HTML img in a label, so refresh changes it with setText. It
					// starts green before any data arrives.
					mLblIconIn = new JLabel("<html><img src=\"" + mIconPathSourceGreen + "\"></html>");
					GridBagConstraints gbc_LblIconInput = new GridBagConstraints();
					gbc_LblIconInput.insets = new Insets(0, 0, 0, 5);
					gbc_LblIconInput.gridheight = 4;
					gbc_LblIconInput.gridx = 0;
					gbc_LblIconInput.gridy = 0;
					mPnlSource.add(mLblIconIn, gbc_LblIconInput);
				}
				{
					JLabel lblSourceVoltage = new JLabel("Voltage:");
					GridBagConstraints gbc_lblSourceVoltage = new GridBagConstraints();
					gbc_lblSourceVoltage.insets = new Insets(0, 0, 5, 5);
					gbc_lblSourceVoltage.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblSourceVoltage.gridx = 2;
					gbc_lblSourceVoltage.gridy = 0;
					mPnlSource.add(lblSourceVoltage, gbc_lblSourceVoltage);
					lblSourceVoltage.setFont(new Font("SansSerif", Font.ITALIC, 16));
				}
				{
					// The placeholder stays until the first refresh that runs while connected and
					// selected.
					mLblInU = new JLabel("...");
					GridBagConstraints gbc_LblSourceVoltage = new GridBagConstraints();
					gbc_LblSourceVoltage.insets = new Insets(0, 0, 5, 5);
					gbc_LblSourceVoltage.fill = GridBagConstraints.HORIZONTAL;
					gbc_LblSourceVoltage.gridx = 3;
					gbc_LblSourceVoltage.gridy = 0;
					mPnlSource.add(mLblInU, gbc_LblSourceVoltage);
					mLblInU.setFont(new Font("SansSerif", Font.BOLD, 16));
				}
				{
					JLabel lblSourceCurrent = new JLabel("Current:");
					GridBagConstraints gbc_lblSourceCurrent = new GridBagConstraints();
					gbc_lblSourceCurrent.insets = new Insets(0, 0, 5, 5);
					gbc_lblSourceCurrent.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblSourceCurrent.gridx = 2;
					gbc_lblSourceCurrent.gridy = 1;
					mPnlSource.add(lblSourceCurrent, gbc_lblSourceCurrent);
					lblSourceCurrent.setFont(new Font("SansSerif", Font.ITALIC, 16));
				}
				{
					mLblInI = new JLabel("...");
					GridBagConstraints gbc_LblSourceCurrent = new GridBagConstraints();
					gbc_LblSourceCurrent.insets = new Insets(0, 0, 5, 5);
					gbc_LblSourceCurrent.fill = GridBagConstraints.HORIZONTAL;
					gbc_LblSourceCurrent.gridx = 3;
					gbc_LblSourceCurrent.gridy = 1;
					mPnlSource.add(mLblInI, gbc_LblSourceCurrent);
					mLblInI.setFont(new Font("SansSerif", Font.BOLD, 16));
				}
			}
			{
				mPnlLoad = new JPanel();
				mPnlLoad.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Output", TitledBorder.LEADING, TitledBorder.TOP, null,
						new Color(0, 0, 0)));
				GridBagConstraints gbc_PnlLoad = new GridBagConstraints();
				gbc_PnlLoad.gridwidth = 6;
				gbc_PnlLoad.fill = GridBagConstraints.BOTH;
				gbc_PnlLoad.gridx = 1;
				gbc_PnlLoad.gridy = 1;
				pnlTop.add(mPnlLoad, gbc_PnlLoad);
				{
					GridBagLayout gbl_PnlLoad = new GridBagLayout();
					gbl_PnlLoad.columnWidths = new int[] { 0, 4, 120, 0, 0, 0 };
					gbl_PnlLoad.rowHeights = new int[] { 0, 0, 0, 0, 0 };
					gbl_PnlLoad.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
					gbl_PnlLoad.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
					mPnlLoad.setLayout(gbl_PnlLoad);
				}
				{
					mLblIconLoad = new JLabel("<html><img src=\"" + mIconPathLoadGreen + "\"></html>");
					GridBagConstraints gbc_LblIconLoad = new GridBagConstraints();
					gbc_LblIconLoad.insets = new Insets(0, 0, 0, 5);
					gbc_LblIconLoad.gridheight = 4;
					gbc_LblIconLoad.gridx = 0;
					gbc_LblIconLoad.gridy = 0;
					mPnlLoad.add(mLblIconLoad, gbc_LblIconLoad);
				}
				{
					JLabel lblLoadVoltage = new JLabel("Voltage:");
					GridBagConstraints gbc_lblLoadVoltage = new GridBagConstraints();
					gbc_lblLoadVoltage.insets = new Insets(0, 0, 5, 5);
					gbc_lblLoadVoltage.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblLoadVoltage.gridx = 2;
					gbc_lblLoadVoltage.gridy = 0;
					mPnlLoad.add(lblLoadVoltage, gbc_lblLoadVoltage);
					lblLoadVoltage.setFont(new Font("SansSerif", Font.ITALIC, 16));
				}
				{
					mLblOutU = new JLabel("...");
					GridBagConstraints gbc_LblLoadVoltage = new GridBagConstraints();
					gbc_LblLoadVoltage.insets = new Insets(0, 0, 5, 5);
					gbc_LblLoadVoltage.fill = GridBagConstraints.HORIZONTAL;
					gbc_LblLoadVoltage.gridx = 3;
					gbc_LblLoadVoltage.gridy = 0;
					mPnlLoad.add(mLblOutU, gbc_LblLoadVoltage);
					mLblOutU.setFont(new Font("SansSerif", Font.BOLD, 16));
				}
				{
					JLabel lblLoadCurrent = new JLabel("Current:");
					GridBagConstraints gbc_lblLoadCurrent = new GridBagConstraints();
					gbc_lblLoadCurrent.insets = new Insets(0, 0, 5, 5);
					gbc_lblLoadCurrent.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblLoadCurrent.gridx = 2;
					gbc_lblLoadCurrent.gridy = 1;
					mPnlLoad.add(lblLoadCurrent, gbc_lblLoadCurrent);
					lblLoadCurrent.setFont(new Font("SansSerif", Font.ITALIC, 16));
				}
				{
					mLblOutI = new JLabel("...");
					GridBagConstraints gbc_LblLoadCurrent = new GridBagConstraints();
					gbc_LblLoadCurrent.insets = new Insets(0, 0, 5, 5);
					gbc_LblLoadCurrent.fill = GridBagConstraints.HORIZONTAL;
					gbc_LblLoadCurrent.gridx = 3;
					gbc_LblLoadCurrent.gridy = 1;
					mPnlLoad.add(mLblOutI, gbc_LblLoadCurrent);
					mLblOutI.setFont(new Font("SansSerif", Font.BOLD, 16));
				}
			}
			{
				mPnlBat = new JPanel();
				mPnlBat.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Battery", TitledBorder.LEADING, TitledBorder.TOP, null,
						new Color(0, 0, 0)));
				GridBagConstraints gbc_PnlBat = new GridBagConstraints();
				gbc_PnlBat.gridwidth = 6;
				gbc_PnlBat.fill = GridBagConstraints.BOTH;
				gbc_PnlBat.gridx = 1;
				gbc_PnlBat.gridy = 2;
				pnlTop.add(mPnlBat, gbc_PnlBat);
				{
					GridBagLayout gbl_PnlBat = new GridBagLayout();
					gbl_PnlBat.columnWidths = new int[] { 0, 4, 120, 0, 0, 0 };
					gbl_PnlBat.rowHeights = new int[] { 0, 0, 0, 0, 0,0,0 };
					gbl_PnlBat.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
					gbl_PnlBat.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
					mPnlBat.setLayout(gbl_PnlBat);
				}
				{
					// Starts on the lowest green battery step. gridheight 6 lets the icon span all
					// six battery rows, including the hidden temperature and resistance rows.
					mLblIconBat = new JLabel("<html><img src=\"" + mIconPathBatGreenArray[0] + "\"></html>");
					GridBagConstraints gbc_LblIconBat = new GridBagConstraints();
					gbc_LblIconBat.insets = new Insets(0, 0, 0, 5);
					gbc_LblIconBat.fill = GridBagConstraints.BOTH;
					gbc_LblIconBat.gridheight = 6;
					gbc_LblIconBat.gridx = 0;
					gbc_LblIconBat.gridy = 0;
					mPnlBat.add(mLblIconBat, gbc_LblIconBat);
				}
				{
					JLabel lblBatVoltage = new JLabel("Voltage:");
					GridBagConstraints gbc_lblBatVoltage = new GridBagConstraints();
					gbc_lblBatVoltage.insets = new Insets(0, 0, 5, 5);
					gbc_lblBatVoltage.fill = GridBagConstraints.BOTH;
					gbc_lblBatVoltage.gridx = 2;
					gbc_lblBatVoltage.gridy = 0;
					mPnlBat.add(lblBatVoltage, gbc_lblBatVoltage);
					lblBatVoltage.setFont(new Font("SansSerif", Font.ITALIC, 16));
				}
				{
					mLblBatU = new JLabel("...");
					GridBagConstraints gbc_LblBatVoltage = new GridBagConstraints();
					gbc_LblBatVoltage.insets = new Insets(0, 0, 5, 5);
					gbc_LblBatVoltage.fill = GridBagConstraints.BOTH;
					gbc_LblBatVoltage.gridx = 3;
					gbc_LblBatVoltage.gridy = 0;
					mPnlBat.add(mLblBatU, gbc_LblBatVoltage);
					mLblBatU.setFont(new Font("SansSerif", Font.BOLD, 16));
				}
				{
					JLabel lblBatCurrent = new JLabel("Current:");
					GridBagConstraints gbc_lblBatCurrent = new GridBagConstraints();
					gbc_lblBatCurrent.insets = new Insets(0, 0, 5, 5);
					gbc_lblBatCurrent.fill = GridBagConstraints.BOTH;
					gbc_lblBatCurrent.gridx = 2;
					gbc_lblBatCurrent.gridy = 1;
					mPnlBat.add(lblBatCurrent, gbc_lblBatCurrent);
					lblBatCurrent.setFont(new Font("SansSerif", Font.ITALIC, 16));
				}
				{
					mLblBatI = new JLabel("...");
					GridBagConstraints gbc_LblBatCurrent = new GridBagConstraints();
					gbc_LblBatCurrent.insets = new Insets(0, 0, 5, 5);
					gbc_LblBatCurrent.fill = GridBagConstraints.BOTH;
					gbc_LblBatCurrent.gridx = 3;
					gbc_LblBatCurrent.gridy = 1;
					mPnlBat.add(mLblBatI, gbc_LblBatCurrent);
					mLblBatI.setFont(new Font("SansSerif", Font.BOLD, 16));
				}
				{
					JLabel lblBatSoc = new JLabel("SoC:");
					GridBagConstraints gbc_lblBatCapacity = new GridBagConstraints();
					gbc_lblBatCapacity.insets = new Insets(0, 0, 5, 5);
					gbc_lblBatCapacity.fill = GridBagConstraints.BOTH;
					gbc_lblBatCapacity.gridx = 2;
					gbc_lblBatCapacity.gridy = 2;
					mPnlBat.add(lblBatSoc, gbc_lblBatCapacity);
					lblBatSoc.setFont(new Font("SansSerif", Font.ITALIC, 16));
				}
				{
					mLblBatSoc = new JLabel("...");
					GridBagConstraints gbc_LblBatCapacity = new GridBagConstraints();
					gbc_LblBatCapacity.insets = new Insets(0, 0, 5, 5);
					gbc_LblBatCapacity.fill = GridBagConstraints.BOTH;
					gbc_LblBatCapacity.gridx = 3;
					gbc_LblBatCapacity.gridy = 2;
					mPnlBat.add(mLblBatSoc, gbc_LblBatCapacity);
					mLblBatSoc.setFont(new Font("SansSerif", Font.BOLD, 16));
				}
				{
					mLblNameBatT = new JLabel("Temperature:");
					// Hidden until a refresh finds the external temperature data valid; both
					// caption and value are toggled together.
					mLblNameBatT.setVisible(false);
					GridBagConstraints gbc_LblNameBatT = new GridBagConstraints();
					gbc_LblNameBatT.insets = new Insets(0, 0, 5, 5);
					gbc_LblNameBatT.fill = GridBagConstraints.BOTH;
					gbc_LblNameBatT.gridx = 2;
					gbc_LblNameBatT.gridy = 3;
					mPnlBat.add(mLblNameBatT, gbc_LblNameBatT);
					mLblNameBatT.setFont(new Font("SansSerif", Font.ITALIC, 16));
				}
				{
					mLblBatT = new JLabel("...");
					mLblBatT.setVisible(false);
					GridBagConstraints gbc_LblBatTemperature = new GridBagConstraints();
					gbc_LblBatTemperature.insets = new Insets(0, 0, 5, 5);
					gbc_LblBatTemperature.fill = GridBagConstraints.BOTH;
					gbc_LblBatTemperature.gridx = 3;
					gbc_LblBatTemperature.gridy = 3;
					mPnlBat.add(mLblBatT, gbc_LblBatTemperature);
					mLblBatT.setFont(new Font("SansSerif", Font.BOLD, 16));
				}
				{
					mLblNameBatR = new JLabel("Resistance:");
					// The resistance row also starts hidden, but the first refresh shows it
					// without any condition.
					mLblNameBatR.setVisible(false);
					GridBagConstraints gbc_LblNameBatR = new GridBagConstraints();
					gbc_LblNameBatR.insets = new Insets(0, 0, 5, 5);
					gbc_LblNameBatR.fill = GridBagConstraints.BOTH;
					gbc_LblNameBatR.gridx = 2;
					gbc_LblNameBatR.gridy = 4;
					mPnlBat.add(mLblNameBatR, gbc_LblNameBatR);
					mLblNameBatR.setFont(new Font("SansSerif", Font.ITALIC, 16));
				}
				{
					mLblBatR = new JLabel("...");
					mLblBatR.setVisible(false);
					GridBagConstraints gbc_LblBatRi = new GridBagConstraints();
					gbc_LblBatRi.insets = new Insets(0, 0, 5, 5);
					gbc_LblBatRi.fill = GridBagConstraints.BOTH;
					gbc_LblBatRi.gridx = 3;
					gbc_LblBatRi.gridy = 4;
					mPnlBat.add(mLblBatR, gbc_LblBatRi);
					mLblBatR.setFont(new Font("SansSerif", Font.BOLD, 16));
				}
			}
			{
				// Kept local because refresh never changes the Aux box itself, only its labels and
				// icon.
				JPanel pnlAux = new JPanel();
				pnlAux.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Auxiliary output", TitledBorder.LEADING, TitledBorder.TOP,
						null, new Color(0, 0, 0)));
				GridBagConstraints gbc_pnlAux = new GridBagConstraints();
				gbc_pnlAux.gridwidth = 6;
				gbc_pnlAux.fill = GridBagConstraints.BOTH;
				gbc_pnlAux.gridx = 1;
				gbc_pnlAux.gridy = 3;
				pnlTop.add(pnlAux, gbc_pnlAux);
				{
					GridBagLayout gbl_pnlAux = new GridBagLayout();
					gbl_pnlAux.columnWidths = new int[] { 0, 4, 120, 0, 0, 0 };
					gbl_pnlAux.rowHeights = new int[] { 0, 0, 0, 0, 0 };
					gbl_pnlAux.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
					gbl_pnlAux.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
					pnlAux.setLayout(gbl_pnlAux);
				}
				{
					mLblIconAux = new JLabel("<html><img src=\"" + mIconPathAuxGreen + "\"></html>");
					GridBagConstraints gbc_mLblIconAux = new GridBagConstraints();
					gbc_mLblIconAux.gridheight = 4;
					gbc_mLblIconAux.insets = new Insets(0, 0, 0, 5);
					gbc_mLblIconAux.gridx = 0;
					gbc_mLblIconAux.gridy = 0;
					pnlAux.add(mLblIconAux, gbc_mLblIconAux);
				}
				{
					JLabel lblAuxU = new JLabel("Voltage:");
					lblAuxU.setFont(new Font("SansSerif", Font.ITALIC, 16));
					GridBagConstraints gbc_lblAuxU = new GridBagConstraints();
					gbc_lblAuxU.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblAuxU.insets = new Insets(0, 0, 5, 5);
					gbc_lblAuxU.gridx = 2;
					gbc_lblAuxU.gridy = 0;
					pnlAux.add(lblAuxU, gbc_lblAuxU);
				}
				{
					mLblAuxU = new JLabel("...");
					mLblAuxU.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_LblAuxU = new GridBagConstraints();
					gbc_LblAuxU.fill = GridBagConstraints.HORIZONTAL;
					gbc_LblAuxU.insets = new Insets(0, 0, 5, 5);
					gbc_LblAuxU.gridx = 3;
					gbc_LblAuxU.gridy = 0;
					pnlAux.add(mLblAuxU, gbc_LblAuxU);
				}
				{
					JLabel lblAuxI = new JLabel("Current:");
					lblAuxI.setFont(new Font("SansSerif", Font.ITALIC, 16));
					GridBagConstraints gbc_lblAuxI = new GridBagConstraints();
					gbc_lblAuxI.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblAuxI.insets = new Insets(0, 0, 5, 5);
					gbc_lblAuxI.gridx = 2;
					gbc_lblAuxI.gridy = 1;
					pnlAux.add(lblAuxI, gbc_lblAuxI);
				}
				{
					mLblAuxI = new JLabel("...");
					mLblAuxI.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_LblAuxI = new GridBagConstraints();
					gbc_LblAuxI.fill = GridBagConstraints.HORIZONTAL;
					gbc_LblAuxI.insets = new Insets(0, 0, 5, 5);
					gbc_LblAuxI.gridx = 3;
					gbc_LblAuxI.gridy = 1;
					pnlAux.add(mLblAuxI, gbc_LblAuxI);
				}
			}
			{
				mPnlBatInfo = new JPanel();
				mPnlBatInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Battery info", TitledBorder.LEADING, TitledBorder.TOP, null,
						new Color(0, 0, 0)));
				GridBagConstraints gbc_PnlBatInfo = new GridBagConstraints();
				gbc_PnlBatInfo.gridwidth = 6;
				gbc_PnlBatInfo.fill = GridBagConstraints.BOTH;
				gbc_PnlBatInfo.gridx = 1;
				gbc_PnlBatInfo.gridy = 4;
				pnlTop.add(mPnlBatInfo, gbc_PnlBatInfo);
				{
					GridBagLayout gbl_PnlBatInfo = new GridBagLayout();
					// Battery info columns: caption, 4 px gap, value (takes the spare width), 4 px
					// gap, and the Change button.
					gbl_PnlBatInfo.columnWidths = new int[] { 0, 4, 0, 4, 0, 0 };
					gbl_PnlBatInfo.rowHeights = new int[] { 0, 0, 0, 0 };
					gbl_PnlBatInfo.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE };
					gbl_PnlBatInfo.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
					mPnlBatInfo.setLayout(gbl_PnlBatInfo);
				}
				{
					JLabel lblBatInstallationDate = new JLabel("Installation date:");
					lblBatInstallationDate.setFont(new Font("SansSerif", Font.ITALIC, 16));
					GridBagConstraints gbc_lblBatInstallationDate = new GridBagConstraints();
					gbc_lblBatInstallationDate.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblBatInstallationDate.gridx = 0;
					gbc_lblBatInstallationDate.gridy = 0;
					mPnlBatInfo.add(lblBatInstallationDate, gbc_lblBatInstallationDate);
				}
				{
					mLblBatInstallationDate = new JLabel("...");
					mLblBatInstallationDate.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_LblBatInstallationDate = new GridBagConstraints();
					gbc_LblBatInstallationDate.fill = GridBagConstraints.HORIZONTAL;
					gbc_LblBatInstallationDate.gridx = 2;
					gbc_LblBatInstallationDate.gridy = 0;
					mPnlBatInfo.add(mLblBatInstallationDate, gbc_LblBatInstallationDate);
				}
				{
					mBtnChangeBatInstallationDate = new JButton("Change");
					// Runs on the event thread, so the dialog and the Modbus write both happen
					// there.
					mBtnChangeBatInstallationDate.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onBtnChangeBattInstallationDateClick();
						}
					});
					// Starts disabled; only onConnectionStateChanged enables it, once the port
					// opens successfully.
					mBtnChangeBatInstallationDate.setEnabled(false);
					GridBagConstraints gbc_BtnChangeBatInstallationDate = new GridBagConstraints();
					gbc_BtnChangeBatInstallationDate.fill = GridBagConstraints.HORIZONTAL;
					gbc_BtnChangeBatInstallationDate.gridx = 4;
					gbc_BtnChangeBatInstallationDate.gridy = 0;
					mPnlBatInfo.add(mBtnChangeBatInstallationDate, gbc_BtnChangeBatInstallationDate);
				}
				{
					JLabel lblBatOpHours = new JLabel("Operating hours:");
					lblBatOpHours.setFont(new Font("SansSerif", Font.ITALIC, 16));
					GridBagConstraints gbc_lblBatOpHours = new GridBagConstraints();
					gbc_lblBatOpHours.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblBatOpHours.gridx = 0;
					gbc_lblBatOpHours.gridy = 1;
					mPnlBatInfo.add(lblBatOpHours, gbc_lblBatOpHours);
				}
				{
					mLblBatOperatingHours = new JLabel("...");
					mLblBatOperatingHours.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_mLblBatOperatingHours = new GridBagConstraints();
					gbc_mLblBatOperatingHours.fill = GridBagConstraints.HORIZONTAL;
					gbc_mLblBatOperatingHours.gridx = 2;
					gbc_mLblBatOperatingHours.gridy = 1;
					mPnlBatInfo.add(mLblBatOperatingHours, gbc_mLblBatOperatingHours);
				}
				{
					JLabel lblBatChargeCycles = new JLabel("Charge cycles:");
					lblBatChargeCycles.setFont(new Font("SansSerif", Font.ITALIC, 16));
					GridBagConstraints gbc_lblBatChargeCycles = new GridBagConstraints();
					gbc_lblBatChargeCycles.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblBatChargeCycles.gridx = 0;
					gbc_lblBatChargeCycles.gridy = 2;
					mPnlBatInfo.add(lblBatChargeCycles, gbc_lblBatChargeCycles);
				}
				{
					mLblBatChargeCycles = new JLabel("...");
					mLblBatChargeCycles.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_mLblBatChargeCycles = new GridBagConstraints();
					gbc_mLblBatChargeCycles.fill = GridBagConstraints.HORIZONTAL;
					gbc_mLblBatChargeCycles.gridx = 2;
					gbc_mLblBatChargeCycles.gridy = 2;
					mPnlBatInfo.add(mLblBatChargeCycles, gbc_mLblBatChargeCycles);
				}
				{
					JLabel lblNextBatCycles = new JLabel("Next battery cycle:");
					lblNextBatCycles.setFont(new Font("SansSerif", Font.ITALIC, 16));
					GridBagConstraints gbc_lblNextBatCycles = new GridBagConstraints();
					gbc_lblNextBatCycles.fill = GridBagConstraints.HORIZONTAL;
					gbc_lblNextBatCycles.gridx = 0;
					gbc_lblNextBatCycles.gridy = 3;
					mPnlBatInfo.add(lblNextBatCycles, gbc_lblNextBatCycles);
				}
				{
					mLblNextBatCycle = new JLabel("...");
					mLblNextBatCycle.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_mLblNextBatCycle = new GridBagConstraints();
					gbc_mLblNextBatCycle.fill = GridBagConstraints.HORIZONTAL;
					gbc_mLblNextBatCycle.gridx = 2;
					gbc_mLblNextBatCycle.gridy = 3;
					mPnlBatInfo.add(mLblNextBatCycle, gbc_mLblNextBatCycle);
				}
				{
					mBtnChangeBatChargeCycles = new JButton("Change");
					mBtnChangeBatChargeCycles.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onBtnChangeBatChargeCyclesClick();
						}
					});
					mBtnChangeBatChargeCycles.setEnabled(false);
					GridBagConstraints gbc_BtnChangeBatChargeCycles = new GridBagConstraints();
					gbc_BtnChangeBatChargeCycles.fill = GridBagConstraints.HORIZONTAL;
					gbc_BtnChangeBatChargeCycles.gridx = 4;
					gbc_BtnChangeBatChargeCycles.gridy = 2;
					mPnlBatInfo.add(mBtnChangeBatChargeCycles, gbc_BtnChangeBatChargeCycles);
				}
			}

		}

		// Polls for as long as the program runs. Since this is not the event thread,
		// refreshAllFields calls internalRefreshAllFields inline, so each cycle is read, UI
		// update, then a 500 ms sleep. The real period is therefore 500 ms plus the time the read
		// takes.
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					refreshAllFields();
					QuietWrapper.sleep(500);
				}
			}

		}, "Refresh status").start();
	}

	/**
	 * Called when the button to change the battery installation date is clicked
	 */
	private void onBtnChangeBattInstallationDateClick() {
		// The picker uses the pattern of the date-only formatter, so the date is entered in the
		// same form it is shown in.
		DlgDatePicker dlgDatePicker = new DlgDatePicker(this, ModbusDateAndTime.DATE_FORMATTER_DATE_ONLY.toPattern());
		if (dlgDatePicker.showDialog()) {
			try {
				// Hour, minutes and ms are zeroed so that only the calendar date is stored; for
				// example, picking a date yields that date at 00:00 with 0 ms.
				ModbusDateAndTime dateAndTime = new ModbusDateAndTime(dlgDatePicker.getDate());
				dateAndTime.setHour(0);
				dateAndTime.setMinutes(0);
				dateAndTime.setMs(0);
				// The write runs on the event thread, so the window waits until it completes; the
				// label shows the new date only after a later successful read.
				mCtrl.writeField(mMbFieldBatteryInstallationDate, dateAndTime);
			} catch (IOException | SerialPortException e) {
				// A failed write is only printed; the label keeps the device's value, since it is
				// refreshed from reads.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called when the button to change the battery charge cycles counter is clicked
	 */
	private void onBtnChangeBatChargeCyclesClick() {
		DlgBatteryChargeCycles dlgCyclesPicker = new DlgBatteryChargeCycles(this);
		if (dlgCyclesPicker.showDialog()) {
			try {
				// The count from the dialog is written unchanged. As with the date, the shown
				// value changes only after the next poll reads it back.
				mCtrl.writeField(mMbFieldBatteryChageCycles, dlgCyclesPicker.getCycles());
			} catch (IOException | SerialPortException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Map the charge percent to an index (0 to 4) for accessing the corresponding battery icon
	 * @param chargePercent battery charge in percent
	 * @return index of the battery icon
	 */
	private int getBatteryPathIndex(double chargePercent) {
		// Bands: below 10 gives 0, 10 to under 25 gives 1, 25 to under 50 gives 2, 50 to under 75
		// gives 3, and anything else gives 4. For example, 9.9 gives 0, 25 gives 2, 60 gives 3 and
		// 100 gives 4. Negative values give 0, and NaN fails every comparison, so it gives 4.
		if (chargePercent < 10) {
			return 0;
		} else if (chargePercent < 25) {
			return 1;
		} else if (chargePercent < 50) {
			return 2;
		} else if (chargePercent < 75) {
			return 3;
		} else {
			return 4;
		}
	}

	/**
	 * Refresh all the widgets of this panel.
	 */
	private void refreshAllFields() {
		// Both flags are checked on each call, so polling costs nothing while disconnected or
		// while another panel is selected.
		if (!mIsConnected || !mIsPanelVisible) {
			return;
		}
		// internalRefreshAllFields uses invokeAndWait, which throws when called on the event
		// thread, and its serial read would block the UI. A call made on the event thread
		// therefore hands the work to a new thread.
		if (SwingUtilities.isEventDispatchThread()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					internalRefreshAllFields();
				}

			}, "Refresh status pannel").start();
		} else {
			// Off the event thread (the polling loop), the refresh runs inline, and the caller
			// waits until the UI update is done.
			internalRefreshAllFields();
		}
	}

	/**
	 * Process to refresh all fields, run outside of the Swing event thread.
	 */
	private synchronized void internalRefreshAllFields() {
		// The method is synchronized, so a selection-triggered refresh and the polling refresh
		// never read or update at the same time; the second caller waits for the first.
		try {
			try {
				// A failed read is only logged. The UI update below still runs with whatever
				// values the fields held before.
				mCtrl.readFields(mMbFields);
			} catch (Exception e) {
				System.out.println("Exception:" + e.getMessage());
			}

			// The widgets are changed on the Swing event thread, which paints them. This thread
			// waits for it, so the refreshes keep their order.
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					// DC/DC mode is detected by a case-insensitive match of dc/dc in the operating
					// mode text; for example, a mode text of DC/DC Converter gives true. It
					// switches the Input box to battery values and hides both battery boxes.
					boolean isDcDc = mMbFieldOperatingMode.getUserValueAsString().toLowerCase().contains("dc/dc");
					boolean isUsbPowered = mMbFieldUsbPowered.getUserValueAsBool();

					/* Common widgets */
					mLblIconIn.setEnabled(!isUsbPowered);
					mLblIconLoad.setEnabled(!isUsbPowered);
					mLblIconBat.setEnabled(!isUsbPowered);
					mLblIconAux.setEnabled(!isUsbPowered);

					/* Input widgets */
					boolean isAlarm = false;

					// The border is rebuilt on every refresh so that its title follows the current
					// operating mode.
					mPnlSource.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
							isDcDc ? "Input (on battery connector)" : "Input", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
					// isAlarm collects the voltage and current alarms of this box; either one
					// alone is enough to turn the box icon red.
					if (mMbFieldInputOverVoltage.getUserValueAsBool() || mMbFieldInputUnderVoltage.getUserValueAsBool()) {
						isAlarm = true;
						mLblInU.setForeground(Color.RED);
					} else {
						mLblInU.setForeground(Color.BLACK);
					}

					if (mMbFieldInputOverCurrent.getUserValueAsBool()) {
						isAlarm = true;
						mLblInI.setForeground(Color.RED);
					} else {
						mLblInI.setForeground(Color.BLACK);
					}

					if (isAlarm) {
						mLblIconIn.setText("<html><img src=\"" + mIconPathSourceRed + "\"></html>");
					} else {
						mLblIconIn.setText("<html><img src=\"" + mIconPathSourceGreen + "\"></html>");
					}

					// Only the source of the text changes with the mode; the alarm colours above
					// always come from the input flags.
					if (isDcDc) {
						/* DC/DC converter, use battery values */
						mLblInU.setText(mMbFieldBatU.getUserValueAsString());
						mLblInI.setText(mMbFieldBatI.getUserValueAsString());
					} else {
						/* AC/DC converter, use the main input for monitoring */
						mLblInU.setText(mMbFieldInU.getUserValueAsString());
						mLblInI.setText(mMbFieldInI.getUserValueAsString());
					}

					/* Output widgets */
					isAlarm = false;
					// The output box follows the same rule: an over/under voltage or an overload
					// turns its value red and its icon red.
					if (mMbFieldOutputOverVoltage.getUserValueAsBool() || mMbFieldOutputUnderVoltage.getUserValueAsBool()) {
						isAlarm = true;
						mLblOutU.setForeground(Color.RED);
					} else {
						mLblOutU.setForeground(Color.BLACK);
					}
					mLblOutU.setText(mMbFieldOutU.getUserValueAsString());

					if (mMbFieldOutputOverload.getUserValueAsBool()) {
						isAlarm = true;
						mLblOutI.setForeground(Color.RED);
					} else {
						mLblOutI.setForeground(Color.BLACK);
					}
					mLblOutI.setText(mMbFieldOutI.getUserValueAsString());

					if (isAlarm) {
						mLblIconLoad.setText("<html><img src=\"" + mIconPathLoadRed + "\"></html>");
					} else {
						mLblIconLoad.setText("<html><img src=\"" + mIconPathLoadGreen + "\"></html>");
					}

					/* Battery related widgets */
					mPnlBat.setVisible(!isDcDc);
			
					// For example, a charge of 60 % gives chargeLevel 3, which selects the icon
					// step used below.
					double chargePercent = mMbFieldBatChargePercent.getUserValueAsDouble();
					int chargeLevel = getBatteryPathIndex(chargePercent);
					// Read once and used twice: for the voltage colour and as the first branch of
					// the icon choice.
					boolean isBatteryDisconnected = mMbFieldBatteryDisconnected.getUserValueAsBool();

					if (isBatteryDisconnected) {
						mLblBatU.setForeground(Color.RED);
					} else {
						mLblBatU.setForeground(Color.BLACK);
					}
					mLblBatU.setText(mMbFieldBatU.getUserValueAsString());

					// Each battery value turns red on its own flag: current on over discharge
					// current, and SoC on the below 25 % flag.
					if (mMbFieldBatteryDischargeOverCurrent.getUserValueAsBool()) {
						mLblBatI.setForeground(Color.RED);
					} else {
						mLblBatI.setForeground(Color.BLACK);
					}
					mLblBatI.setText(mMbFieldBatI.getUserValueAsString());

					if (mMbFieldBatterySoc25.getUserValueAsBool()) {
						mLblBatSoc.setForeground(Color.RED);
					} else {
						mLblBatSoc.setForeground(Color.BLACK);
					}
					mLblBatSoc.setText(mMbFieldBatChargePercent.getUserValueAsString());

					// The colour is set even while the row is hidden, so it is already correct
					// when the row reappears.
					if (mMbFieldBatteryOverTempterature.getUserValueAsBool()
							|| mMbFieldBatteryUnderTempterature.getUserValueAsBool()) {
						mLblBatT.setForeground(Color.RED);
					} else {
						mLblBatT.setForeground(Color.BLACK);
					}
					// The row is shown only while the external temperature reading is valid, so
					// devices without the sensor show no temperature line.
					if (mMbFieldExtT.isDataValid()) {
						mLblNameBatT.setVisible(true);
						mLblBatT.setVisible(true);
						mLblBatT.setText(mMbFieldExtT.getUserValueAsString());
					} else {
						mLblNameBatT.setVisible(false);
						mLblBatT.setVisible(false);
					}
			
					// Unlike temperature, resistance is shown on every refresh without any
					// validity check.
					mLblNameBatR.setVisible(true);
					mLblBatR.setVisible(true);
					mLblBatR.setText(mMbFieldBatR.getUserValueAsString());

					/* Set the battery and its color */
					if (isBatteryDisconnected) {
						// The icon branches are checked in priority order: disconnected, charging,
						// discharging, floating, other. Every branch except charging and
						// discharging resets the animation counter.
						mChargeCounter = 0;
						mLblIconBat.setText("<html><img src=\"" + mIconPathBatRed + "\"></html>");
					} else if (mMbFieldBatteryCharging.getUserValueAsBool()) {
						// Level 0 is raised to 1 so that subtracting the parity never gives -1.
						// With 60 % (level 3) the icon alternates between step 3 on even counts
						// and step 2 on odd counts. Right after a reset, the counter is 1, so the
						// first frame shows step 2.
						int level = (chargeLevel == 0)?1:chargeLevel;
						level -= (mChargeCounter % 2);
						mLblIconBat.setText("<html><img src=\"" + mIconPathBatChargingArray[level] + "\"></html>");
					} else if (mMbFieldBatteryDischarging.getUserValueAsBool()) {
						// Discharging uses the same two-step animation as charging, with the
						// discharging icon set.
						int level = (chargeLevel == 0)?1:chargeLevel;
						level -= (mChargeCounter % 2);
						mLblIconBat.setText("<html><img src=\"" + mIconPathBatDischargingArray[level] + "\"></html>");
					} else if (mMbFieldBatteryFloating.getUserValueAsBool()) {
						/* Not charging nor discharging, floating */
						mChargeCounter = 0;
						// Floating always shows the full green icon, whatever the charge percent.
						mLblIconBat.setText("<html><img src=\"" + mIconPathBatGreenArray[4] + "\"></html>");
					} else {
						/* Any other state, show the charge level */
						mChargeCounter = 0;
						// Any other state shows the plain green step for the charge percent,
						// without animation; for example, 30 % shows step 2.
						mLblIconBat.setText("<html><img src=\"" + mIconPathBatGreenArray[chargeLevel] + "\"></html>");
					}

					/* Aux widgets */
					isAlarm = false;
					// The Aux icon goes red only on auxiliary overload; its voltage has no alarm
					// colour.
					mLblAuxI.setText(mMbFieldAuxI.getUserValueAsString());
					if (mMbFieldAuxiliaryOutputOverload.getUserValueAsBool()) {
						isAlarm = true;
						mLblAuxI.setForeground(Color.RED);
					} else {
						mLblAuxI.setForeground(Color.BLACK);
					}
					mLblAuxU.setText(mMbFieldAuxU.getUserValueAsString());

					if (isAlarm) {
						mLblIconAux.setText("<html><img src=\"" + mIconPathAuxRed + "\"></html>");
					} else {
						mLblIconAux.setText("<html><img src=\"" + mIconPathAuxGreen + "\"></html>");
					}

					/* Battery info */
					mPnlBatInfo.setVisible(!isDcDc);
			
					// The cast relies on the installation date field producing a ModbusDateAndTime
					// as its user value.
					ModbusDateAndTime dateAndTime = (ModbusDateAndTime)mMbFieldBatteryInstallationDate.getUserValue();
					mLblBatInstallationDate.setText(dateAndTime.toStringDateOnly());
					mLblBatOperatingHours.setText(mMbFieldBatteryOperatingHours.getUserValueAsString());
					mLblBatChargeCycles.setText(mMbFieldBatteryChageCycles.getUserValueAsString());
					// With cycling enabled and no cycle in progress, the label reads next cycle,
					// then @, then hour:minute. No padding is added here, so an hour text of 3 and
					// a minute text of 5 give 3:5.
					if (mMbFieldBatteryCycleEnabled.getUserValueAsBool()) {
						if (mMbFieldBatteryCycleInProgress.getUserValueAsInteger() == 1) {
							mLblNextBatCycle.setText("Battery cycling in progress");
						} else {
							mLblNextBatCycle.setText(mMbFieldNextBatteryCycle.getUserValueAsString() + " @ " + 
									mMbFieldBatteryCycleHour.getUserValueAsString() + ":" + mMbFieldBatteryCycleMinute.getUserValueAsString());
						}
					} else {
						mLblNextBatCycle.setText("Battery cycling disabled");
					}

					// Runs last, so the messages panel updates from the same poll as the widgets
					// above.
					mPnlNotifications.update();
				}

			});
		} catch (Exception e) {
			// Catches the checked exceptions of invokeAndWait, including a failure raised inside
			// the UI block, and only prints them.
			e.printStackTrace();
		}
		// The counter advances even when the read or the UI update failed. It runs after
		// invokeAndWait returns, so the next refresh sees the new parity.
		mChargeCounter++;
	}

	/**
	 * Called when connection state with the device changed
	 * 
	 * @param newState new connection state
	 */
	private void onConnectionStateChanged(final boolean newState) {
		// The change buttons are enabled only while connected, because both write to the device.
		// The port calls back on its own thread, so they are changed on the Swing event thread.
		mIsConnected = newState;
		// mIsConnected is set before this is queued, so polling can start before the buttons are
		// enabled.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				mBtnChangeBatInstallationDate.setEnabled(newState);
				mBtnChangeBatChargeCycles.setEnabled(newState);
			}

		});
	}

	/**
	 * 
	 * @see com.ixnorel.lib.modbus.ctrl.ModbusCtrl.IModbusCtrl#onPortOpen(boolean)
	 */
	@Override
	public void onPortOpen(boolean result) {
		// A failed open passes false, which disables the buttons and stops polling, just as a
		// close does.
		onConnectionStateChanged(result);
	}

	/**
	 * 
	 * @see com.ixnorel.lib.modbus.ctrl.ModbusCtrl.IModbusCtrl#onPortClose()
	 */
	@Override
	public void onPortClose() {
		// After a close, polling stops at the mIsConnected check, and the labels keep their last
		// values.
		onConnectionStateChanged(false);
	}

	/**
	 * 
	 * @see com.ixnorel.lib.modbus.ctrl.ModbusCtrl.IModbusCtrl#onRxPkt()
	 */
	@Override
	public void onRxPkt() {

	}

	/**
	 * 
	 * @see com.ixnorel.lib.modbus.ctrl.ModbusCtrl.IModbusCtrl#onTxPkt()
	 */
	@Override
	public void onTxPkt() {

	}

	@Override
	public void onSelectionStateChanged(boolean state) {
		// When deselected, the polling loop keeps running but skips each refresh.
		mIsPanelVisible = state;
		if (state) {
			// Refreshes at once on selection instead of waiting up to one polling period. If this
			// call comes on the event thread, refreshAllFields moves the work to its own thread.
			refreshAllFields();
		}
	}
}
