/*
 * A Swing settings panel that stores its run-on-startup, start-in-tray, inhibit-shutdown and
 * pre-shutdown task settings straight into CfgSw, and shuts down the PC when the device asks for
 * it. The constructor registers with the ModbusCtrl, looks up two fields by name, writes the
 * Windows Run registry entry, builds the widgets and starts a thread that polls once a second.
 * Port open and close callbacks set a connected flag that gates each poll. When the read "PC
 * shutdown" field is nonzero, the configured task runs first and then the OS shutdown command, and
 * the app exits only if that command succeeds.
 */
package com.ixnorel.dcw20.tool.view;

import com.emb.lib.NativeSystemInfo;
import com.ixnorel.dcw20.tool.model.CfgSw;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;
import com.ixnorel.lib.modbus.view.IPanelSelection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PnlPcSettings extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection 
{
	private static final Logger LOGGER = Logger.getLogger("global");
	private static final long   serialVersionUID = -3608259251015601949L;
	//=================================================================
	//===                     Internal data helpers                 ===
	//=================================================================
	private final ModbusCtrl                        mCtrl;
	private final ModbusTableLoader                 mTableLoader;
	/**
	 * Written from the ModbusCtrl callbacks and read by the polling thread; volatile so the poll
	 * loop sees the change without locking.
	 */
	private volatile boolean                        mIsConnected;
	/**
	 * Value name under the Run registry key, built as product + "_" + brand; the same name is
	 * deleted and re-added, so toggling never leaves a second entry.
	 */
	private String                                  mStartupKey;
	private String                                  mSuffix;
	/**
	 * Resolved by name once at construction; only the shutdown field's value is acted on, while
	 * the power-off field is read in the same request.
	 */
	private ModbusField mMbFieldPcShutdown, mMbFieldPcOff;
	/**
	 * Passed whole to readFields so both fields are read in a single call.
	 */
	private List<ModbusField> mMbFields;
	
	public PnlPcSettings(ModbusCtrl ctrl, ModbusTableLoader tableLoader)
	{
		mCtrl        = ctrl;
		mTableLoader = tableLoader;
		mCtrl.addListener(this);
		
		mMbFieldPcShutdown = mTableLoader.getFieldFromName("PC shutdown");
		mMbFieldPcOff      = mTableLoader.getFieldFromName("PC power off");
				
		mMbFields = new ArrayList<ModbusField>();
		mMbFields.add(mMbFieldPcOff);
		mMbFields.add(mMbFieldPcShutdown);
		
		mStartupKey = CfgSw.getProductName() + "_" + CfgSw.getBrand();
		mSuffix = "-" + CfgSw.getProductName();
		// The underscore part is added only for a non-empty brand suffix.
		if(CfgSw.getBrand().getSuffix().length() > 0)
		{
			mSuffix += "_" + CfgSw.getBrand().getSuffix();
		}
		// Runs before the widgets exist, so the registry is brought in line with the stored
		// setting even if the user never touches the checkbox.
		updateRunOnStartup();
		initComponents();
		
		//Now start the thread that will refresh the status
		Thread refresh = new Thread(new Runnable() 
			{
				public void run()
				{
					// No exit condition; polling ends only with the process, for example through
					// System.exit in shutdown. Calling refreshAllFields from this non-EDT thread
					// makes it read inline.
					while(true)
					{
						refreshAllFields();
						
						//Rest a bit
						QuietWrapper.sleep(1000);
					}
				}
			}, "PC Shutdown");
		refresh.start();
	}
	
	/**
	 * An empty command runs nothing. Exceptions are printed and swallowed, so a failing task never
	 * stops the shutdown that follows.
	 */
	private void runTaskBeforeShutdown()
	{
		String cmd = CfgSw.getTaskBeforeShutdown();
		if(cmd.length() > 0) try
		{
			// Runtime.exec(String) splits the command on whitespace and has no quote handling.
			Process proc = Runtime.getRuntime().exec(cmd);
			// waitFor with a timeout returns false if the task is still running. The task is then
			// stopped and the shutdown continues anyway.
			if(proc.waitFor(CfgSw.getTaskBeforeShutdownTimeout(), TimeUnit.SECONDS) == false)
			{
				System.out.println("Process not terminated");
				proc.destroy();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The task runs before the OS check, so it runs even where the OS is unsupported.
	 */
	private void shutdown()
	{
		//Shutdown PC
		runTaskBeforeShutdown();
		String shutdownCommand;
		// Lowercased so names such as "Mac OS X" or "Windows 10" match the checks below.
		String operatingSystem = System.getProperty("os.name").toLowerCase();

		if (operatingSystem.contains("linux") || operatingSystem.contains("mac os x")) 
		{
		    shutdownCommand = "shutdown -h now";
		    
		} 
		else if (operatingSystem.contains("windows")) 
		{
		    shutdownCommand = "shutdown.exe -s -t 0";
		}
		else 
		{
		    // Propagates into internalRefreshAllFields, where it is swallowed, so the next poll
		    // repeats the attempt.
		    throw new RuntimeException("Unsupported operating system.");
		}
		LOGGER.info(shutdownCommand);
		// When inhibited, the command is only logged. The field stays nonzero, so each one-second
		// poll runs the pre-shutdown task again.
		if(!CfgSw.isInhibitShutdown())
		{
			try {
				Process proc = Runtime.getRuntime().exec(shutdownCommand);
				// The app only exits once the shutdown command succeeded. If exec throws or the
				// command fails, the app keeps running and the next poll tries again.
				if(proc.waitFor() == 0)
				{
					System.exit(0);
				}
				// Reached only on a nonzero exit code; the error output is logged and the app
				// keeps polling.
				LOGGER.warning(shutdownCommand + " failed: " + new String(proc.getErrorStream().readAllBytes()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Acts only on Windows and only when this class's resource URL starts with "jar", so a run
	 * from a plain class directory leaves the registry untouched.
	 */
	private void updateRunOnStartup()
	{
		Process proc;
		try {
			URL currentClass = getClass().getResource(getClass().getSimpleName() + ".class");
			if(NativeSystemInfo.getOsType() == NativeSystemInfo.OsType.WINDOWS && currentClass.toString().toLowerCase().startsWith("jar"))
			{
				//delete previous key if existing
				String cmdLine = "cmd /c reg delete \"HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"" + mStartupKey + "\" /f";
				// The delete always runs, so unchecking the option removes the entry. Its exit
				// code is not checked, and a missing value does not stop the add below.
				proc = Runtime.getRuntime().exec(cmdLine);
				proc.waitFor();
				if(CfgSw.isRunOnStartup())
				{
					String installDir = System.getProperty("user.dir");
					// For product P and brand suffix S this gives "<user.dir>\POWERMASTER-P_S.exe
					// inhibitCheckForUpdates". Without a suffix it gives "...-P.exe". It assumes the
					// working directory is the install folder.
					String startupCmd = installDir + "\\POWERMASTER" + mSuffix;
					startupCmd += ".exe inhibitCheckForUpdates";
					// Writes the value as REG_EXPAND_SZ under the current user's Run key, so the
					// entry applies to this user only.
					cmdLine = "cmd /c reg add \"HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"" + mStartupKey + "\" /d \"" + startupCmd + "\" /t REG_EXPAND_SZ";
					System.out.println(cmdLine);
					proc = Runtime.getRuntime().exec(cmdLine);
					proc.waitFor();
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 holds labels, column 1 the controls with a 320-pixel minimum width, and column
		// 2 the unit label and Test button; rows 0 to 4 hold one setting each.
		gridBagLayout.columnWidths = new int[]{0, 320, 0, 0};
		gridBagLayout.rowHeights = new int[]{24, 24, 24, 24, 24, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel lblRunOnStartup = new JLabel("Run on startup:");
		GridBagConstraints gbc_lblRunOnStartup = new GridBagConstraints();
		gbc_lblRunOnStartup.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblRunOnStartup.insets = new Insets(0, 0, 5, 5);
		gbc_lblRunOnStartup.gridx = 0;
		gbc_lblRunOnStartup.gridy = 0;
		add(lblRunOnStartup, gbc_lblRunOnStartup);
		
		final JCheckBox checkRunOnStartup = new JCheckBox("Enable");
		
		// Set before the listener is attached, so loading the stored value does not write it back
		// or rerun the registry update.
		checkRunOnStartup.setSelected(CfgSw.isRunOnStartup());
		checkRunOnStartup.addItemListener(new ItemListener() 
		{
			
			@Override
			public void itemStateChanged(ItemEvent arg0) 
			{
				CfgSw.setIsRunOnStartup(checkRunOnStartup.isSelected());
				// Each toggle rewrites the registry entry at once from the new setting.
				updateRunOnStartup();
			}
		});
		GridBagConstraints gbc_checkRunOnStartup = new GridBagConstraints();
		gbc_checkRunOnStartup.anchor = GridBagConstraints.WEST;
		gbc_checkRunOnStartup.insets = new Insets(0, 0, 5, 5);
		gbc_checkRunOnStartup.gridx = 1;
		gbc_checkRunOnStartup.gridy = 0;
		add(checkRunOnStartup, gbc_checkRunOnStartup);
		
		JLabel lblStartInTray = new JLabel("Start in tray:");
		GridBagConstraints gbc_lblStartInTray = new GridBagConstraints();
		gbc_lblStartInTray.insets = new Insets(0, 0, 5, 5);
		gbc_lblStartInTray.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblStartInTray.gridx = 0;
		gbc_lblStartInTray.gridy = 1;
		add(lblStartInTray, gbc_lblStartInTray);
		
		final JCheckBox checkStartInTray = new JCheckBox("Enable");
		
		checkStartInTray.setSelected(CfgSw.isStartInTray());
		checkStartInTray.addItemListener(new ItemListener() 
		{
			
			@Override
			public void itemStateChanged(ItemEvent arg0) 
			{
				CfgSw.setIsStartInTray(checkStartInTray.isSelected());
			}
		});
		GridBagConstraints gbc_checkStartInTray = new GridBagConstraints();
		gbc_checkStartInTray.anchor = GridBagConstraints.WEST;
		gbc_checkStartInTray.insets = new Insets(0, 0, 5, 5);
		gbc_checkStartInTray.gridx = 1;
		gbc_checkStartInTray.gridy = 1;
		add(checkStartInTray, gbc_checkStartInTray);
		
		JLabel lblInhibitShutdown = new JLabel("Inhibit shutdown:");
		GridBagConstraints gbc_lblInhibitShutdown = new GridBagConstraints();
		gbc_lblInhibitShutdown.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblInhibitShutdown.insets = new Insets(0, 0, 5, 5);
		gbc_lblInhibitShutdown.gridx = 0;
		gbc_lblInhibitShutdown.gridy = 2;
		add(lblInhibitShutdown, gbc_lblInhibitShutdown);
		
		final JCheckBox checkInhibitShutdown = new JCheckBox("Enable");
		checkInhibitShutdown.setSelected(CfgSw.isInhibitShutdown());
		checkInhibitShutdown.addItemListener(new ItemListener() 
		{
			
			@Override
			public void itemStateChanged(ItemEvent arg0) 
			{
				CfgSw.setIsInhibitShutdown(checkInhibitShutdown.isSelected());
			}
		});
		GridBagConstraints gbc_checkInhibitShutdown = new GridBagConstraints();
		gbc_checkInhibitShutdown.anchor = GridBagConstraints.WEST;
		gbc_checkInhibitShutdown.insets = new Insets(0, 0, 5, 5);
		gbc_checkInhibitShutdown.gridx = 1;
		gbc_checkInhibitShutdown.gridy = 2;
		add(checkInhibitShutdown, gbc_checkInhibitShutdown);
		
		JLabel lblTaskBeforeShutdown = new JLabel("Task before shutdown timeout:");
		GridBagConstraints gbc_lblTaskBeforeShutdown = new GridBagConstraints();
		gbc_lblTaskBeforeShutdown.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblTaskBeforeShutdown.insets = new Insets(0, 0, 5, 5);
		gbc_lblTaskBeforeShutdown.gridx = 0;
		gbc_lblTaskBeforeShutdown.gridy = 3;
		add(lblTaskBeforeShutdown, gbc_lblTaskBeforeShutdown);
		
		final JSpinner spinnerTaskBeforeShutdownTimeout = new JSpinner();
		spinnerTaskBeforeShutdownTimeout.addChangeListener(new ChangeListener() 
		{
			
			@Override
			public void stateChanged(ChangeEvent arg0) 
			{
				// Saves on each change, so the value used at shutdown is always the last one
				// shown.
				CfgSw.setTaskBeforeShutdownTimeout(((Number)spinnerTaskBeforeShutdownTimeout.getValue()).intValue());
			}
		});
		// Limits the timeout to 5 to 600 seconds in steps of 1. SpinnerNumberModel throws
		// IllegalArgumentException if the stored value lies outside that range.
		spinnerTaskBeforeShutdownTimeout.setModel(new SpinnerNumberModel(CfgSw.getTaskBeforeShutdownTimeout(), 5, 600, 1));
		GridBagConstraints gbc_spinner = new GridBagConstraints();
		gbc_spinner.fill = GridBagConstraints.HORIZONTAL;
		gbc_spinner.insets = new Insets(0, 0, 5, 5);
		gbc_spinner.gridx = 1;
		gbc_spinner.gridy = 3;
		add(spinnerTaskBeforeShutdownTimeout, gbc_spinner);
		
		JLabel lblTimeoutUnits = new JLabel("s");
		GridBagConstraints gbc_lblTimeoutUnits = new GridBagConstraints();
		gbc_lblTimeoutUnits.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblTimeoutUnits.insets = new Insets(0, 0, 5, 0);
		gbc_lblTimeoutUnits.gridx = 2;
		gbc_lblTimeoutUnits.gridy = 3;
		add(lblTimeoutUnits, gbc_lblTimeoutUnits);
		
		JLabel lblRunTaskBefore = new JLabel("Run task before shutdown:");
		GridBagConstraints gbc_lblRunTaskBefore = new GridBagConstraints();
		gbc_lblRunTaskBefore.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblRunTaskBefore.insets = new Insets(0, 0, 0, 5);
		gbc_lblRunTaskBefore.gridx = 0;
		gbc_lblRunTaskBefore.gridy = 4;
		add(lblRunTaskBefore, gbc_lblRunTaskBefore);
		
		final JTextField textTask = new JTextField(CfgSw.getTaskBeforeShutdown());
		// Each of the three document events saves the full text, so every keystroke or paste
		// updates the stored command.
		textTask.getDocument().addDocumentListener(new DocumentListener() 
		{
			
			@Override
			public void removeUpdate(DocumentEvent e) 
			{
				CfgSw.setTaskBeforeShutdown(textTask.getText());
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) 
			{
				CfgSw.setTaskBeforeShutdown(textTask.getText());
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) 
			{
				CfgSw.setTaskBeforeShutdown(textTask.getText());
			}
		});
		GridBagConstraints gbc_textTask = new GridBagConstraints();
		gbc_textTask.insets = new Insets(0, 0, 0, 5);
		gbc_textTask.fill = GridBagConstraints.HORIZONTAL;
		gbc_textTask.gridx = 1;
		gbc_textTask.gridy = 4;
		add(textTask, gbc_textTask);
		textTask.setColumns(10);
		
		JButton btnTestTask = new JButton("Test");
		btnTestTask.addActionListener(new ActionListener() 
		{
			
			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				// Runs on the event thread, so the UI is blocked until the task ends or the
				// configured timeout stops it.
				runTaskBeforeShutdown();
			}
		});
		GridBagConstraints gbc_btnTestTask = new GridBagConstraints();
		gbc_btnTestTask.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnTestTask.gridx = 2;
		gbc_btnTestTask.gridy = 4;
		add(btnTestTask, gbc_btnTestTask);
		
	}
	
	private void onConnectionStateChanged(boolean newState)
	{
		mIsConnected = newState;
	}

	/**
	 * An event-thread call hands the read and any resulting shutdown to a new thread so the UI is
	 * not blocked; other threads do the work inline.
	 */
	private void refreshAllFields()
	{
		if(!mIsConnected)
		{
			return;
		}
		if(SwingUtilities.isEventDispatchThread())
		{
			//Perform other thread
			Thread readThread = new Thread(new Runnable() 
			{
				public void run()
				{
					internalRefreshAllFields();
				}
			}, "Refresh status pannel");
			readThread.start();
		}else {
			//Do in current thread
			internalRefreshAllFields();
		}
	}
	/**
	 * Synchronized so reads started from different threads do not overlap on the controller. Every
	 * exception is swallowed, keeping the poll loop alive.
	 */
	private synchronized void internalRefreshAllFields()
	{
		try 
		{
			mCtrl.readFields(mMbFields);
			// Any nonzero value triggers it; for example 1 starts the shutdown, 0 does nothing.
			if(mMbFieldPcShutdown.getUserValueAsInteger() != 0)
			{
				shutdown();
			}
		} catch (Exception e) {
			//Ignore
		}
	}
	
	/**
	 * A failed open passes false, so polling stays off until a later open succeeds.
	 */
	@Override
	public void onPortOpen(boolean result) 
	{
		onConnectionStateChanged(result);
	}

	@Override
	public void onRxPkt() 
	{
		//Not used
	}

	@Override
	public void onPortClose() 
	{
		// Stops polling; the poll thread keeps looping but returns at once until the next
		// successful open.
		onConnectionStateChanged(false);
	}

	@Override
	public void onTxPkt() 
	{
		//Not used
	}
	
	@Override
	public void onSelectionStateChanged(boolean state) 
	{
		//Not used
	}
}
