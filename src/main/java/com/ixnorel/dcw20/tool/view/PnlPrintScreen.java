/*
 * Shows a 128x128 picture that a DCW20 device streams over a serial port, sends it start, stop and
 * redraw commands, and saves the picture as a PNG file and to the system clipboard. The
 * constructor builds the widgets and then starts two endless threads that share mSerialPort. The
 * "Check USB" thread opens the port when a DCW20 appears, closes it when the device goes away, and
 * enables or disables the buttons. The "Poll serial port rx" thread reads commands while the port
 * is open and writes pixels into mImage, which mPnlScreen paints and the Save button copies.
 */
package com.ixnorel.dcw20.tool.view;

import com.emb.lib.DlgFileChooser;
import com.ixnorel.dcw20.tool.model.CfgSw;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.TransferableImage;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.view.PnlLedWithLabel;
import com.ixnorel.lib.devcon.Devcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Panel for print screen tab.
 */
public class PnlPrintScreen extends JPanel implements ClipboardOwner {

    private static final long serialVersionUID = -3284288208469659741L;
    private PnlLedWithLabel mPnlConnection;
    private JButton mBtnStart;
    private JButton mBtnRedraw;
    private JButton mBtnStop;
    /**
     * Written by the receive thread, painted by mPnlScreen and copied by Save; its 128x128 size
     * matches the screen panel's preferred size.
     */
    BufferedImage mImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
    /**
     * Opened and closed only by the Check USB thread, read by the receive thread and written by
     * the three command buttons.
     */
    private SerialPortJssc mSerialPort = new SerialPortJssc();
    /**
     * 16 to 18 are single-byte commands the buttons send to the device; 32 and 33 are command
     * bytes received from it.
     */
    static final int CMD_START = 16;
    static final int CMD_STOP = 17;
    static final int CMD_REDRAW = 18;
    static final int CMD_SET_CLIPPING_RECT = 32;
    static final int CMD_SET_PIXEL = 33;
    private JPanel mPnlScreen;
    private JButton mBtnSave;
    private JCheckBox mCheckBorder;
    
    /**
     * Constructor.
     */
    public PnlPrintScreen() {
        // Runs before the threads start because both threads touch the buttons and mPnlScreen that
        // this creates.
        initComponents();

        // Check USB task.
        new Thread(new Runnable() {
            @Override
            public void run() {

                while(true) {

                    try {
                        // Stays false unless some listed DCW20 port has the same name as the open
                        // port, which makes the port close below when the device is unplugged.
                        boolean isPortFound = false;
                        List<Devcon.PortDescriptor> descriptors = Devcon.listPortsDescriptor();
                        for(Devcon.PortDescriptor descriptor : descriptors) {
                            IxnorelTypes.Device usbDevice = IxnorelTypes.Device.lookupVidPid(descriptor.getVid(), descriptor.getPid());
                            switch(usbDevice) {
                                case DCW20:
                                    // The port is opened only when closed, so if several DCW20
                                    // ports are listed, the first one found while the port is
                                    // closed is opened.
                                    if(!mSerialPort.isOpen()) {
                                        mSerialPort.open(descriptor.getName());
                                        // onConnection and onDisconnection are called on this
                                        // thread and change the widgets on the Swing event thread.
                                        onConnection();
                                    }

                                    try {
                                        // A compareTo result of 0 means the names are equal; an
                                        // exception here is caught so the scan of the other
                                        // descriptors goes on.
                                        if(descriptor.getName().compareTo(mSerialPort.getFullName()) == 0) {
                                            isPortFound = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                        if(!isPortFound) {
                            if(mSerialPort.isOpen()) {
                                mSerialPort.close();
                                onDisconnection();
                            }
                        }

                        // Rescans once a second; after an unexpected exception the loop waits 10
                        // seconds instead before trying again.
                        QuietWrapper.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        QuietWrapper.sleep(10000);
                    }
                }
            }
        }, "Check USB").start();
        
        // Poll for serial port.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The write cursor and the clip bounds live in this thread only and carry over
                // from one command to the next; until a clipping command arrives, all bounds are
                // 0, so every pixel lands on (0,0).
                int x = 0, y = 0;
                int xMin = 0, yMin = 0, xMax = 0, yMax = 0;
                
                while(true) {
                    try {
                        // While no port is open, the 1 ms sleep keeps the loop from spinning at
                        // full speed.
                        if(mSerialPort.isOpen()) {
                            // Masking with 0xFF turns the signed byte into 0..255 so it can match
                            // the command constants.
                            int value = mSerialPort.readByte(100) & 0xFF;

                            switch(value) {
                                // Pixel run frame: red, green, blue, then a 16-bit count with its
                                // low byte first; for example, count bytes 0x2C 0x01 give 44 + 256
                                // = 300 pixels of one colour.
                                case CMD_SET_PIXEL:
                                    int r = mSerialPort.readByte(100) & 0xFF;
                                    int g = mSerialPort.readByte(100) & 0xFF;
                                    int b = mSerialPort.readByte(100) & 0xFF;
                                    int count = (mSerialPort.readByte(100) & 0xFF) ;
                                    count += ((mSerialPort.readByte(100) & 0xFF) << 8);
                                    try {
                                        // Fills left to right inside the clip rectangle, wrapping
                                        // to xMin on the next row and back to yMin after the last
                                        // row; with a clip at (10,20) of size 4x2, the pixel after
                                        // (13,21) is written at (10,20).
                                        for(int i = 0; i < count; i++) {
                                            mImage.setRGB(x, y, new Color(r, g, b).getRGB());
                                            x++;
                                            if(x > xMax) {
                                                x = xMin;
                                                y++;
                                                if(y > yMax) {
                                                    y = yMin;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {}
                                    break;
                                    
                                // Clip frame: x, y, width and height, one byte each; it also moves
                                // the cursor to the top-left corner, because the last pixel is at
                                // min + size - 1.
                                case CMD_SET_CLIPPING_RECT:
                                    x = xMin = mSerialPort.readByte(100) & 0xFF;
                                    y = yMin = mSerialPort.readByte(100) & 0xFF;
                                    xMax = xMin + (mSerialPort.readByte(100) & 0xFF) -1;
                                    yMax = yMin + (mSerialPort.readByte(100) & 0xFF) -1;
                                    // The screen is repainted only on this command, so pixel runs
                                    // appear once the next clipping command arrives or when Swing
                                    // repaints for some other reason.
                                    mPnlScreen.invalidate();
                                    mPnlScreen.repaint();
                                    break;

                                default:
                                    break;
                            }
                        } else {
                            QuietWrapper.sleep(1);
                        }
                    } catch(Exception e) {
                    
                    }
                }
            }
        }, "Poll serial port rx").start();
    }
    
    /**
     * Callback on connection.
     */
    private void onConnection() {
        // Called from the Check USB thread, so the widget changes are handed to the Swing event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mPnlConnection.setOn();
                mBtnStart.setEnabled(true);
                mBtnRedraw.setEnabled(true);
                mBtnStop.setEnabled(true);
            }
        });
    }
    
    /**
     * Callback on disconnection.
     */
    private void onDisconnection() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mPnlConnection.setOff();
                mBtnStart.setEnabled(false);
                mBtnRedraw.setEnabled(false);
                mBtnStop.setEnabled(false);
            }
        });
    }
    

    /**
     * Initialize the contents of the panel.
     */
    private void initComponents() {
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Row 1 is 160 pixels high for the screen panel, and all weights are zero, so components
        // keep their preferred sizes.
        gridBagLayout.columnWidths = new int[] {0, 0, 0, 0, 0, 0};
        gridBagLayout.rowHeights = new int[] {0, 160, 0, 0, 0};
        gridBagLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);
                
        mBtnStart = new JButton("Start");
        // The command buttons start disabled and are enabled only by onConnection.
        mBtnStart.setEnabled(false);
        mBtnStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    mSerialPort.writeBytes(new byte[] {CMD_START});
                } catch (SerialPortException e1) {
                    e1.printStackTrace();
                }
            }
        });
        
        mPnlConnection = new PnlLedWithLabel("DCW20", Color.GREEN);
        GridBagConstraints gbc_pnlConnection = new GridBagConstraints();
        gbc_pnlConnection.gridwidth = 3;
        gbc_pnlConnection.insets = new Insets(0, 0, 5, 5);
        gbc_pnlConnection.fill = GridBagConstraints.VERTICAL;
        gbc_pnlConnection.gridx = 0;
        gbc_pnlConnection.gridy = 0;
        add(mPnlConnection, gbc_pnlConnection);
        
        // Paints the shared image at its top-left corner without scaling.
        mPnlScreen = new JPanel() {
            private static final long serialVersionUID = -4437499421664215808L;

            @Override 
            protected void paintComponent(Graphics g) { 
                super.paintComponent(g);  
                g.drawImage(mImage, 0, 0, null); 
            }
        };
        mPnlScreen.setBorder(new LineBorder(new Color(0, 0, 0)));
        mPnlScreen.setMinimumSize(new Dimension(128, 128));
        mPnlScreen.setPreferredSize(new Dimension(128, 128));
        GridBagConstraints gbc_mPnlScreen = new GridBagConstraints();
        gbc_mPnlScreen.gridwidth = 3;
        gbc_mPnlScreen.insets = new Insets(0, 0, 5, 5);
        gbc_mPnlScreen.gridx = 0;
        gbc_mPnlScreen.gridy = 1;
        add(mPnlScreen, gbc_mPnlScreen);
        GridBagConstraints gbc_BtnStart = new GridBagConstraints();
        gbc_BtnStart.anchor = GridBagConstraints.WEST;
        gbc_BtnStart.fill = GridBagConstraints.VERTICAL;
        gbc_BtnStart.insets = new Insets(0, 0, 5, 5);
        gbc_BtnStart.gridx = 0;
        gbc_BtnStart.gridy = 2;
        add(mBtnStart, gbc_BtnStart);
        
        mBtnRedraw = new JButton("Redraw");
        mBtnRedraw.setEnabled(false);
        mBtnRedraw.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    mSerialPort.writeBytes(new byte[] {CMD_REDRAW});
                } catch (SerialPortException e1) {
                    e1.printStackTrace();
                }
            }
        });
        
        mBtnStop = new JButton("Stop");
        mBtnStop.setEnabled(false);
        mBtnStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    mSerialPort.writeBytes(new byte[] {CMD_STOP});
                } catch (SerialPortException e1) {
                    e1.printStackTrace();
                }
            }
        });
        GridBagConstraints gbc_BtnStop = new GridBagConstraints();
        gbc_BtnStop.fill = GridBagConstraints.BOTH;
        gbc_BtnStop.insets = new Insets(0, 0, 5, 5);
        gbc_BtnStop.gridx = 1;
        gbc_BtnStop.gridy = 2;
        add(mBtnStop, gbc_BtnStop);
        GridBagConstraints gbc_BtnRedraw = new GridBagConstraints();
        gbc_BtnRedraw.fill = GridBagConstraints.BOTH;
        gbc_BtnRedraw.insets = new Insets(0, 0, 5, 5);
        gbc_BtnRedraw.gridx = 2;
        gbc_BtnRedraw.gridy = 2;
        add(mBtnRedraw, gbc_BtnRedraw);
        
        mBtnSave = new JButton("Save");
        mBtnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Copy image.
                BufferedImage image = new BufferedImage(mImage.getColorModel(), mImage.copyData(null), mImage.isAlphaPremultiplied(), null);

                // Prompt for filename.
                File file = DlgFileChooser.saveFile(PnlPrintScreen.this, CfgSw.getPreferences(), "save_file", "PNG", "png");
                
                // Add border if selected.
                if(mCheckBorder.isSelected()) {
                    // Puts the picture inside a one-pixel black frame, so a 128x128 picture
                    // becomes 130x130 with the copy drawn at offset (1,1).
                    BufferedImage srcBufferedImage = image;
                    int srcWidth = srcBufferedImage.getWidth();
                    int srcHeight = srcBufferedImage.getHeight();
                    int borderLeft = 1;
                    int borderTop = 1;
                    int borderedImageWidth = srcWidth + (2 * borderLeft);
                    int borderedImageHeight = srcHeight + (2 * borderTop);
                    image = new BufferedImage(borderedImageWidth, 
                            borderedImageHeight, BufferedImage.TYPE_3BYTE_BGR);
                    Graphics2D g = image.createGraphics();
                    g.setColor(Color.BLACK);
                    g.fillRect(0, 0, borderedImageWidth, borderedImageHeight);
                    g.drawImage(srcBufferedImage, borderLeft, borderTop,
                            srcWidth + borderLeft, srcHeight + borderTop,
                            0, 0, srcWidth, srcHeight, Color.yellow, null);
                }

                // A null file ends the action before anything is written or copied.
                if(file == null) {
                    return;
                }
                
                // Write file and copy image to clipboard.
                try {
                    ImageIO.write(image, "png", file);

                    // The clipboard gets the same, possibly framed, image as the file, with this
                    // panel as owner.
                    TransferableImage trans = new TransferableImage(image);
                    Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
                    c.setContents(trans, PnlPrintScreen.this);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        GridBagConstraints gbc_BtnSave = new GridBagConstraints();
        gbc_BtnSave.insets = new Insets(0, 0, 5, 5);
        gbc_BtnSave.gridx = 3;
        gbc_BtnSave.gridy = 2;
        add(mBtnSave, gbc_BtnSave);
        
        mCheckBorder = new JCheckBox("Border");
        mCheckBorder.setSelected(true);
        GridBagConstraints gbc_CheckBorder = new GridBagConstraints();
        gbc_CheckBorder.insets = new Insets(0, 0, 5, 0);
        gbc_CheckBorder.gridx = 4;
        gbc_CheckBorder.gridy = 2;
        add(mCheckBorder, gbc_CheckBorder);
    }
    
    /**
     * Required by ClipboardOwner; losing the clipboard needs no action here.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
