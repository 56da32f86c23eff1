// Stand-in for the maker's library class (not available): a save dialog with one file filter,
// opening in the folder last kept under a key of the preferences.
package com.emb.lib;

import java.awt.Component;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DlgFileChooser {
	/** The chosen file, with the extension added when missing, or null on cancel. */
	public static File saveFile(Component parent, Preferences prefs, String key, String description,
			String extension) {
		JFileChooser chooser = new JFileChooser(prefs == null ? null : prefs.get(key, null));
		chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
			file = new File(file.getPath() + "." + extension);
		}
		if (prefs != null) {
			prefs.put(key, file.getParent());
		}
		return file;
	}
}
