package com.ixnorel.dcw20.tool;

import com.ixnorel.dcw20.tool.model.CfgSw;
import com.ixnorel.dcw20.tool.view.ViewDcw20Tool;
import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.ixnorel.lib.common.Version;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.view.SplashScreenRender;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.updater.Updater;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Dcw20Tool {
	/**
	 * Dcw20Tool main frame
	 * 
	 * @param swVersion
	 *            VERSION TO BE CHECKED FOR UPDATE
	 */
	private Dcw20Tool(Version swVersion) {
		// Stays empty when the update check is off or the brand has no release file, so the length
		// test below skips the updater.
		String releaseFileName = "";

		// CALL UPDATER TO CHECK IF NEW SOFTWARE IS AVAILABLE
		if (!CfgSw.isInhibitCheckForUpdate() && CfgSw.isCheckForUpdate()) {
			switch (CfgSw.getBrand()) {
			case NONE:
				releaseFileName = "POWERMASTER-UPS2-NB.xml";
				break;
			case IXNOREL:
				releaseFileName = "POWERMASTER-DCW20.xml";
				break;
			case LUTZE:
				releaseFileName = "POWERMASTER-CDCW20-LUTZE.xml";
				break;
			default:
				break;
			}
			if (releaseFileName.length() > 0) {
				// When the updater reports a newer version, the constructor returns before any
				// frame is built, so the application shows no window.
				if (Updater.checkForUpdate(releaseFileName, swVersion)) {
					// A NEW SOFTWARE VERSION IS AVAILABLE...
					// PROCESS STOPPED
					return;
				}
			}
		}
		JFrame frame = new JFrame();
		// The sub version is shown in the title only when it is non-zero.
		frame.setTitle(CfgSw.getProductName() + " "
				+ (swVersion.getVersionSub() != 0 ? swVersion.toStringSub()
						: swVersion.toString()));
		frame.setIconImage(Toolkit
				.getDefaultToolkit()
				.getImage(
						getClass().getResource(
								"/com/ixnorel/lib/resources/images/icon-pm-app.png")));
		// The view gets a Modbus controller over a JSSC serial port, created fresh for this frame.
		frame.add(new ViewDcw20Tool(new ModbusCtrl(new SerialPortJssc())));
		frame.pack();
		frame.setLocationRelativeTo(null);
		// Closing the main window ends the whole process.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		if (CfgSw.isStartInTray() && SystemTray.isSupported()) {
			// Starts in the tray: the window shows when the tray icon is clicked.
			TrayIcon trayIcon = new TrayIcon(frame.getIconImage(), frame.getTitle());
			trayIcon.setImageAutoSize(true);
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					frame.setVisible(true);
				}
			});
			try {
				SystemTray.getSystemTray().add(trayIcon);
			} catch (AWTException e) {
				frame.setVisible(true);
			}
		} else {
			frame.setVisible(true);
		}
	}

	/**
	 * main function
	 *
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {

		System.out.println(System.getProperty("java.version"));
		// Loading parameters from command line
		CfgSw.init(args);

		// Setting default locale
		Locale currentLocale = new Locale("en", "US");
		Locale.setDefault(currentLocale);
		JOptionPane.setDefaultLocale(currentLocale);

		// This single version object feeds the splash screen, the update check and the window
		// title.
		Version version = new Version(2, 11);

		// SPLASH SCREEN
		new SplashScreenRender(CfgSw.getProductName(), version);
		
		// LOOK AND FEEL
		IxnorelLookAndFeel.setAsCurrent();

		// Run!
		new Dcw20Tool(version);
	}
}
