/*
 * Holds the tool's software settings in static fields shared by the whole program. A few settings
 * come from command-line words, the rest from the Java user Preferences, and several setters write
 * changes back there. init must run first: it settles the brand, opens the Preferences node that
 * the storing setters write to, and loads the stored values. The brand also chooses which node is
 * read and which product name is returned. Flags set only from the command line or by their plain
 * setters last for the run and are not stored.
 */
package com.ixnorel.dcw20.tool.model;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.model.Brand;

import java.util.prefs.Preferences;

public class CfgSw {
	/**
	 * Defaults hold until init runs, and they stay in force for any value init cannot read.
	 */
	private static boolean sIsDevelopperMode = false;
	private static boolean sIsCheckForUpdate = true;
	private static boolean sIsRunOnStartup = false;
	private static boolean sIsInhibitCheckForUpdate = false;
	private static boolean sIsStartInTray = false;
	private static boolean sIsInhibitShutdown = false;
	private static boolean sIsEnablePrintScreen = false;
	private static int sTaskBeforeShutdownTimeout = 5;
	private static String sTaskBeforeShutdown = "";
	private static Brand sBrand = Brand.IXNOREL;
	private static Preferences sPrefs;

	public static void init(String args[]) {
		// Each argument is matched without regard to case against every option word. When several
		// brand words are given, the last one wins: 'brandLutze brandNone' leaves NONE. Unknown
		// words are ignored.
		for (String arg : args) {
			if (arg.compareToIgnoreCase("developperMode") == 0)
				setIsDevelopperMode(true);

			if (arg.compareToIgnoreCase("brandNone") == 0)
				sBrand = Brand.NONE;

			if (arg.compareToIgnoreCase("brandIxnorel") == 0)
				sBrand = Brand.IXNOREL;

			if (arg.compareToIgnoreCase("brandLutze") == 0)
				sBrand = Brand.LUTZE;

			if (arg.compareToIgnoreCase("inhibitCheckForUpdates") == 0)
				setIsInhibitCheckForUpdate(true);

			if (arg.compareToIgnoreCase("enablePrintScreen") == 0)
				setEnablePrintScreen(true);
		}
		// The brand is settled before the Preferences node is chosen, because the node name
		// depends on it.
		IxnorelTypes.setBrand(sBrand);
		// Reading parameters from preferences
		try {
			// The node name is the class name plus the brand, all lower-cased, so settings are
			// kept apart per brand.
			sPrefs = Preferences
					.userRoot()
					.node((CfgSw.class.getName() + "." + sBrand)
					.toLowerCase());
			// Each stored value falls back to its field default when it is missing. If anything in
			// this block throws, the exception is dropped: values already read keep their new
			// value and the rest keep what they held.
			sIsCheckForUpdate = sPrefs.getBoolean("is_check_for_update", true);
			sIsRunOnStartup = sPrefs.getBoolean("is_run_on_startup", false);
			sIsStartInTray = sPrefs.getBoolean("is_start_in_tray", false);
			sIsInhibitShutdown = sPrefs
					.getBoolean("is_inhibit_shutdown", false);
			sTaskBeforeShutdownTimeout = sPrefs.getInt("task_before_shutdown_timeout", 5);
			sTaskBeforeShutdown = sPrefs.get("is_run_task_before_shutdown", "");
		} catch (Exception e) {

		}

	}

	public static Preferences getPreferences() {
		return sPrefs;
	}

	public static boolean isDevelopperMode() {
		return sIsDevelopperMode;
	}

	public static void setIsDevelopperMode(boolean isDevelopperMode) {
		CfgSw.sIsDevelopperMode = isDevelopperMode;
	}

	public static boolean isCheckForUpdate() {
		return sIsCheckForUpdate;
	}

	public static void setIsCheckForUpdate(boolean isCheckUpdate) {
		// The storing setters write to the Preferences node only when the value changes, and they
		// need init to have set sPrefs first.
		if (CfgSw.sIsCheckForUpdate != isCheckUpdate) {
			CfgSw.sIsCheckForUpdate = isCheckUpdate;
			sPrefs.putBoolean("is_check_for_update", isCheckUpdate);
		}
	}

	public static boolean isRunOnStartup() {
		return sIsRunOnStartup;
	}

	public static void setIsRunOnStartup(boolean isRunOnStartup) {
		if (CfgSw.sIsRunOnStartup != isRunOnStartup) {
			CfgSw.sIsRunOnStartup = isRunOnStartup;
			sPrefs.putBoolean("is_run_on_startup", isRunOnStartup);
		}
	}

	public static boolean isInhibitCheckForUpdate() {
		return sIsInhibitCheckForUpdate;
	}

	public static void setIsInhibitCheckForUpdate(boolean isInhibitCheckUpdate) {
		// Not stored: this flag comes from the command line and lasts only for this run.
		CfgSw.sIsInhibitCheckForUpdate = isInhibitCheckUpdate;
	}

	public static boolean isStartInTray() {
		return sIsStartInTray;
	}

	public static void setIsStartInTray(boolean isStartInTray) {
		if (CfgSw.sIsStartInTray != isStartInTray) {
			CfgSw.sIsStartInTray = isStartInTray;
			sPrefs.putBoolean("is_start_in_tray", isStartInTray);
		}
	}

	public static boolean isInhibitShutdown() {
		return sIsInhibitShutdown;
	}

	public static void setIsInhibitShutdown(boolean isInhibitShutdown) {
		if (CfgSw.sIsInhibitShutdown != isInhibitShutdown) {
			CfgSw.sIsInhibitShutdown = isInhibitShutdown;
			sPrefs.putBoolean("is_inhibit_shutdown", isInhibitShutdown);
		}
	}

	public static boolean isEnablePrintScreen() {
		return sIsEnablePrintScreen;
	}

	public static void setEnablePrintScreen(boolean enablePrintScreen) {
		CfgSw.sIsEnablePrintScreen = enablePrintScreen;
	}
	
	public static int getTaskBeforeShutdownTimeout() {
		return sTaskBeforeShutdownTimeout;
	}

	public static void setTaskBeforeShutdownTimeout(int taskBeforeShutdownTimeout) {
		if (CfgSw.sTaskBeforeShutdownTimeout != taskBeforeShutdownTimeout) {
			CfgSw.sTaskBeforeShutdownTimeout = taskBeforeShutdownTimeout;
			sPrefs.putInt("task_before_shutdown_timeout", taskBeforeShutdownTimeout);
		}
	}
	
	public static String getTaskBeforeShutdown() {
		return sTaskBeforeShutdown;
	}

	public static void setTaskBeforeShutdown(String taskBeforeShutdown) {
		// compareTo compares the strings by content, so setting an equal task string causes no
		// write.
		if (CfgSw.sTaskBeforeShutdown.compareTo(taskBeforeShutdown) != 0) {
			CfgSw.sTaskBeforeShutdown = taskBeforeShutdown;
			sPrefs.put("is_run_task_before_shutdown", taskBeforeShutdown);
		}
	}

	public static Brand getBrand() {
		return sBrand;
	}

	/**
	 * Unknown brands fall back to the same name as IXNOREL.
	 */
	public static String getProductName() {
		String s;
		switch (sBrand) {
		case NONE:
			s = "UPS2";
			break;
		case IXNOREL:
			s = "DCW20";
			break;
		case LUTZE:
			s = "CDCW20";
			break;
		default:
			s = "DCW20";
			break;
		}
		return s;
	}
}
