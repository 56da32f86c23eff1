/*
 * Builds the DCW20 tool window: a tabbed pane of device, TCP, status, variables, PC settings,
 * logs, chart and optional print-screen panels, plus a status bar, all sharing one ModbusCtrl. The
 * constructor registers as a controller listener and then builds the GUI. The build ends by
 * switching tabs so that each panel learns whether it is shown, and only then turns on the
 * controller's port check. The listener callbacks do nothing.
 */
package com.ixnorel.dcw20.tool.view;

import com.ixnorel.dcw20.tool.model.CfgSw;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.DefaultLogFormatter;
import com.ixnorel.lib.modbus.view.IPanelSelection;
import com.ixnorel.lib.modbus.view.PnlChart2;
import com.ixnorel.lib.modbus.view.PnlDeviceAndConnection;
import com.ixnorel.lib.modbus.view.PnlLogs;
import com.ixnorel.lib.modbus.view.PnlStatusBar;
import com.ixnorel.lib.modbus.view.PnlTcpConnections;
import com.ixnorel.lib.modbus.view.PnlVariables;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel add to main window for DCW20 MODBUS tool.
 */
public class ViewDcw20Tool extends JPanel implements ModbusCtrl.IModbusCtrl {

    private static final long serialVersionUID = -16307026643279358L;
    /**
     * The one controller handed to every panel and to the status bar.
     */
    private final ModbusCtrl mCtrl;
    private JPanel mPnlConnection;
    private JPanel mPnlTcpConnections;
    private JPanel mPnlStatus;
    private JPanel mPnlPcSettings;
    private JPanel mPnlVariables;
    private JPanel mPnlLogs;
    private JPanel mPnlChart;
    private JPanel mPnlStatusBar;

    /**
     * Supplies the firmware and the table loader that the panels are built from.
     */
    private static final IxnorelTypes.Device DEVICE = IxnorelTypes.Device.DCW20;
    
    /**
     * Constructor.
     * @param ctrl the parent controller.
     */
    public ViewDcw20Tool(ModbusCtrl ctrl) {
        mCtrl = ctrl;
        mCtrl.addListener(this);
        
        initComponents();
        setPreferredSize(new Dimension(800,800));
    }

    /**
     * Create the GUI.
     */
    private void initComponents() {
        setLayout(new BorderLayout(0, 0));
        
        // Main tabbed pane.
        final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        tabbedPane.addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent event) {
                // Tells every tab whether it is now the selected one. A tab is either the panel
                // itself or a JScrollPane around it, so a failed direct cast falls back to the
                // viewport's first child. Tabs that are neither, such as PnlPrintScreen, which
                // does not implement IPanelSelection, are skipped.
                int idx = tabbedPane.getSelectedIndex();
                
                for(int i = 0; i < tabbedPane.getComponentCount(); i++) {
                    try {
                        IPanelSelection sel = (IPanelSelection)tabbedPane.getComponent(i);
                        sel.onSelectionStateChanged(idx == i);
                    } catch (Exception e) {
                        try {
                            JScrollPane scroll = (JScrollPane)tabbedPane.getComponent(i);
                            JViewport view = scroll.getViewport();
                            IPanelSelection sel = (IPanelSelection)view.getComponent(0);
                            sel.onSelectionStateChanged(idx == i);
                        } catch (Exception e1) {}
                    }
                }
            }
        });
        // With BorderLayout, add without a constraint puts the tabbed pane in the centre, leaving
        // SOUTH for the status bar.
        add(tabbedPane);
        
        // Device and connection panel.
        mPnlConnection = new PnlDeviceAndConnection(
                mCtrl, 
                DEVICE.getMainFw().getFw(), 
                true, 
                CfgSw.isDevelopperMode(), 
                CfgSw.isDevelopperMode(), 
                DEVICE, CfgSw.getPreferences());
        JScrollPane scrollConnection = new JScrollPane();
        scrollConnection.setViewportView(mPnlConnection);
        tabbedPane.addTab("Device and connection", null, scrollConnection, null);
        
        // TCP connections panel.
        mPnlTcpConnections = new PnlTcpConnections();
        JScrollPane scrollTcpConnection = new JScrollPane();
        scrollTcpConnection.setViewportView(mPnlTcpConnections);
        tabbedPane.addTab("TCP connection", null, scrollTcpConnection, null);
        
        // Status panel.
        mPnlStatus = new PnlStatus(mCtrl, DEVICE.getTableLoader());
        JScrollPane scrollStatus = new JScrollPane();
        scrollStatus.setViewportView(mPnlStatus);
        tabbedPane.addTab("Status", null, scrollStatus, null);
        
        // Variables panel.
        mPnlVariables = new PnlVariables(mCtrl, DEVICE.getTableLoader(), CfgSw.isDevelopperMode(), CfgSw.getPreferences(), DEVICE);
        // Variables, Logs and Chart are added without a scroll pane, so the listener's direct cast
        // is the one that reaches them.
        tabbedPane.addTab("Variables", null, mPnlVariables, null);
        
        // PC settings panel.
        mPnlPcSettings = new PnlPcSettings(mCtrl, DEVICE.getTableLoader());
        JScrollPane scrollPcSettings = new JScrollPane();
        scrollPcSettings.setViewportView(mPnlPcSettings);
        tabbedPane.addTab("PC settings", null, scrollPcSettings, null);
        
        // Logs panel.
        mPnlLogs = new PnlLogs(mCtrl, new DefaultLogFormatter(DEVICE.getTableLoader()), CfgSw.isDevelopperMode(), CfgSw.getPreferences());
        tabbedPane.addTab("Logs", null, mPnlLogs, null);
        
        // Chart panel.
        mPnlChart = new PnlChart2(mCtrl, DEVICE.getTableLoader(), CfgSw.isDevelopperMode(), CfgSw.getPreferences());
        tabbedPane.addTab("Chart", null, mPnlChart, null);

        // Print screen
        if(CfgSw.isEnablePrintScreen()) {
            tabbedPane.addTab("Print screen", null, new PnlPrintScreen(), null);
        }

        // Status bar.
        mPnlStatusBar = new PnlStatusBar(mCtrl, new PnlStatusBar.Listener() {
            @Override
            public void setAutomaticUpdate(boolean state) {
                CfgSw.setIsCheckForUpdate(state);
            }

            @Override
            public boolean isAutomaticUpdate() {
                return CfgSw.isCheckForUpdate();
            }
        });
        mPnlStatusBar.setBorder(new EtchedBorder());
        add(mPnlStatusBar, BorderLayout.SOUTH);
        
        // Switch tabs to fire the selection listener, then start port check.
        tabbedPane.setSelectedIndex(1);
        tabbedPane.setSelectedIndex(0);
        // The port check starts only after all panels exist and have been told their selection
        // state.
        mCtrl.setCheckPort(true);
    }
    
    /**
     * These four callbacks are needed by ModbusCtrl.IModbusCtrl, and this view takes no action on
     * them.
     */
    @Override
    public void onPortOpen(boolean result) {
    
    }

    @Override
    public void onPortClose() {
    
    }

    @Override
    public void onRxPkt() {
    
    }

    @Override
    public void onTxPkt() {
    
    }    
}
