/*
 * Writes raw print-screen commands from the device end of a TestLink pty pair and checks the
 * pixels of PnlPrintScreen's mImage. Command 32 sets a clipping rectangle from x, y, width and
 * height bytes. Command 33 carries red, green and blue bytes plus a 16-bit count, low byte first.
 * It fills that many pixels row by row through the rectangle, wrapping back to the rectangle's
 * corner.
 */
package com.ixnorel.dcw20.tool.view;

import static org.junit.Assert.assertEquals;

import com.ixnorel.dcw20.tool.TestLink;
import com.ixnorel.dcw20.tool.model.CfgSw;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PnlPrintScreenTest {
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;
	private TestLink mLink;
	private PnlPrintScreen mPanel;
	private SerialPortJssc mDevice = new SerialPortJssc();

	@Before
	public void setUp() throws Exception {
		CfgSw.init(new String[] { "enablePrintScreen" });
		mLink = new TestLink();
		mPanel = new PnlPrintScreen();
		mDevice.open(mLink.mDevPort);
		JButton start = TestLink.find(mPanel, JButton.class, b -> b.getText().equals("Start")).get(0);
		TestLink.waitFor(() -> start.isEnabled(), 5000);
	}

	@After
	public void tearDown() {
		mDevice.close();
		mLink.close();
	}

	private int rgb(int x, int y) {
		// Masking drops the alpha byte, so pixels compare with plain 0xRRGGBB values.
		return mPanel.mImage.getRGB(x, y) & 0xFFFFFF;
	}

	private void send(int... bytes) throws Exception {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		mDevice.writeBytes(data);
	}

	@Test
	public void pixelRunsFillTheClippingRectangleAndWrap() throws Exception {
		// 3x2 rectangle at (10, 20): 4 red pixels, then 3 blue ones wrapping back to its corner.
		send(32, 10, 20, 3, 2, 33, 255, 0, 0, 4, 0, 33, 0, 0, 255, 3, 0);
		// A 258-pixel run (16-bit count) in a 128-wide rectangle from row 100.
		send(32, 0, 100, 128, 28, 33, 0, 255, 0, 2, 1, 32, 0, 0, 1, 1);
		// Count bytes 2, 1 make 2 + 256 = 258 pixels: two full 128-pixel rows (100 and 101), then
		// (0, 102) and (1, 102). So (1, 102) is the last green pixel, and (2, 102) stays black.
		TestLink.waitFor(() -> rgb(1, 102) == GREEN, 5000);

		// The six cells fill as (10,20), (11,20), (12,20) and (10,21) in red, then (11,21) and
		// (12,21) in blue. The third blue pixel wraps and overwrites (10,20).
		assertEquals(BLUE, rgb(10, 20));
		assertEquals(RED, rgb(11, 20));
		assertEquals(RED, rgb(12, 20));
		assertEquals(RED, rgb(10, 21));
		assertEquals(BLUE, rgb(11, 21));
		assertEquals(BLUE, rgb(12, 21));
		assertEquals(0, rgb(13, 20));
		assertEquals(0, rgb(10, 22));
		assertEquals(GREEN, rgb(127, 101));
		assertEquals(0, rgb(2, 102));
	}

	@Test
	public void savedPictureWithBorderHasBlackRing() throws Exception {
		// Count bytes 0, 0x40 make 0x4000 = 16384 = 128 * 128, one white run that fills the whole
		// rectangle.
		send(32, 0, 0, 128, 128, 33, 255, 255, 255, 0, 0x40, 32, 0, 0, 1, 1);
		TestLink.waitFor(() -> rgb(127, 127) == 0xFFFFFF, 5000);
		JButton save = TestLink.find(mPanel, JButton.class, b -> b.getText().equals("Save")).get(0);
		// invokeLater is used because the save dialog is modal, and a click run with invokeAndWait
		// would block until the dialog closes.
		SwingUtilities.invokeLater(() -> save.doClick());
		TestLink.waitFor(() -> TestLink.findShown(JFileChooser.class, c -> true).size() == 1, 5000);
		JFileChooser chooser = TestLink.findShown(JFileChooser.class, c -> true).get(0);
		File file = new File(Files.createTempDirectory("shot").toFile(), "screen");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// This runs after the Save click's handler has returned on the event thread, so the PNG is
		// written before it is read.
		SwingUtilities.invokeAndWait(() -> {
		});
		// "screen" has no extension, so ".png" is appended to the chosen name.
		File png = new File(file.getPath() + ".png");

		BufferedImage image = ImageIO.read(png);
		// 130 is 128 plus a one-pixel border on each side.
		assertEquals(130, image.getWidth());
		assertEquals(130, image.getHeight());
		for (int i = 0; i < 130; i++) {
			assertEquals(0, image.getRGB(i, 0) & 0xFFFFFF);
			assertEquals(0, image.getRGB(i, 129) & 0xFFFFFF);
			assertEquals(0, image.getRGB(0, i) & 0xFFFFFF);
			assertEquals(0, image.getRGB(129, i) & 0xFFFFFF);
		}
		assertEquals(0xFFFFFF, image.getRGB(1, 1) & 0xFFFFFF);
		assertEquals(0xFFFFFF, image.getRGB(128, 128) & 0xFFFFFF);
	}
}
