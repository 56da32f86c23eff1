// Stand-in for the maker's update server client (not available): reads the release file from the
// folder or URL in the system property updater.url and tells whether its <version> is newer.
package com.ixnorel.lib.updater;

import com.ixnorel.lib.common.Version;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Updater {
	private static final Pattern VERSION = Pattern.compile("<version>\\s*((\\d+)\\.(\\d+)(?:\\.(\\d+))?)\\s*</version>");

	/** True when the release file names a newer version than current; false on any failure. */
	public static boolean checkForUpdate(String releaseFile, Version current) {
		String base = System.getProperty("updater.url");
		if (base == null) {
			return false;
		}
		try {
			String text;
			if (base.contains("://")) {
				try (InputStream in = new URL(base.replaceAll("/$", "") + "/" + releaseFile).openStream()) {
					text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			} else {
				text = Files.readString(new File(base, releaseFile).toPath());
			}
			Matcher m = VERSION.matcher(text);
			if (!m.find()) {
				return false;
			}
			int[] release = { Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
					m.group(4) == null ? 0 : Integer.parseInt(m.group(4)) };
			int[] now = { current.getVersionMajor(), current.getVersionMinor(), current.getVersionSub() };
			for (int i = 0; i < 3; i++) {
				if (release[i] != now[i]) {
					if (release[i] > now[i]) {
						System.out.println("A new version is available: " + m.group(1) + " (this is " + current + ")");
						return true;
					}
					return false;
				}
			}
		} catch (Exception e) {
			System.out.println("Update check failed: " + e);
		}
		return false;
	}
}
