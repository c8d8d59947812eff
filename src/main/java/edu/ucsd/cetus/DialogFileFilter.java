package edu.ucsd.cetus;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files with one of the given extensions
 */
public class DialogFileFilter extends FileFilter {
	private final String[] extensions;
	private final String description;

	/**
	 * @param extensions The extensions to show, without the dot
	 * @param description The filter's name in the chooser
	 */
	public DialogFileFilter(String[] extensions, String description) {
		this.extensions = extensions;
		this.description = description;
	}

	/**
	 * Folders are accepted, so that the chooser can move between them. Extensions are compared
	 * without regard to case.
	 */
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int ExtIdx = name.lastIndexOf('.');
		if (ExtIdx < 0) {
			return false;
		}
		String ext = name.substring(ExtIdx + 1);
		for (String e : extensions) {
			if (e.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The description given at construction
	 */
	@Override
	public String getDescription() {
		return description;
	}
}
