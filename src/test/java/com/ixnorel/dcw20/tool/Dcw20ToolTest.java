/*
 * Starts the tool through main and checks what reaches CfgSw and the shown frame. The first test
 * passes launch flags. The second runs an update check that reads its release file from a
 * temporary folder named by the updater.url property, and the check blocks the start only when
 * that file lists a newer version.
 */
package com.ixnorel.dcw20.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnorel.dcw20.tool.model.CfgSw;
import com.ixnorel.lib.common.model.Brand;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.Test;

public class Dcw20ToolTest {
	@Test
	public void startWithFlagsAndBrand() throws Exception {
		// "BRANDLUTZE" in capitals and "unknownFlag" pass through to the checks below without
		// stopping the start.
		Dcw20Tool.main(new String[] { "BRANDLUTZE", "developperMode", "enablePrintScreen", "inhibitCheckForUpdates",
				"unknownFlag" });

		assertEquals(Brand.LUTZE, CfgSw.getBrand());
		assertTrue(CfgSw.isDevelopperMode() && CfgSw.isEnablePrintScreen() && CfgSw.isInhibitCheckForUpdate());
		List<JFrame> frames = TestLink.findShown(JFrame.class, f -> true);
		assertEquals(1, frames.size());
		// The Lutze brand's title starts with "CDCW20", while the Ixnorel brand in the next test
		// gives "DCW20".
		assertEquals("CDCW20 2.11", frames.get(0).getTitle());
		JTabbedPane tabs = TestLink.find(frames.get(0), JTabbedPane.class, t -> true).get(0);
		assertEquals(8, tabs.getTabCount());
		assertEquals("Print screen", tabs.getTitleAt(7));
	}

	/** The default brand's release file: a newer version stops the start, an equal one does not. */
	@Test
	public void updateCheckStopsStartOnNewerReleaseOnly() throws Exception {
		File dir = Files.createTempDirectory("updater").toFile();
		System.setProperty("updater.url", dir.getPath());
		File release = new File(dir, "POWERMASTER-DCW20.xml");
		CfgSw.setIsInhibitCheckForUpdate(false);
		// findShown counts every shown window in the JVM, so frames left by an earlier start are
		// disposed first.
		for (JFrame frame : TestLink.findShown(JFrame.class, f -> true)) {
			frame.dispose();
		}

		Files.writeString(release.toPath(), "<release><version>2.12</version></release>");
		Dcw20Tool.main(new String[] { "brandIxnorel" });
		// Version 2.12 is newer than the tool's 2.11, so main returns without showing a frame.
		assertEquals(0, TestLink.findShown(JFrame.class, f -> true).size());

		Files.writeString(release.toPath(), "<release><version>2.11</version></release>");
		Dcw20Tool.main(new String[] { "brandIxnorel" });
		List<JFrame> frames = TestLink.findShown(JFrame.class, f -> true);
		assertEquals(1, frames.size());
		assertEquals("DCW20 2.11", frames.get(0).getTitle());
	}
}
