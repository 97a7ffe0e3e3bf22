/*
 * Holds one folder to hash, taken from an R3Folder, with an optional file name filter and a list
 * of child paths to exclude. The constructors differ only in which of these they set: the filter
 * stays null when none is given, and the denied list starts empty. Each denied name is resolved
 * against the folder and stored as an absolute File.
 */
package se.tortevio.basesupport.hash;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.util.R3ServerFileUtil;

/**
 * A folder to hash, with an optional file name filter and a list of
 * child paths that are excluded.
 */
public class FilterFile {

	private static final long serialVersionUID = 6969977631880146568L;

	List<File> deniedChildren = new ArrayList<File>();

	FilenameFilter namefilter;

	File file;

	public FilterFile(R3ServerFileUtil.R3Folder tmpFile) {
		super();
		file = tmpFile.getFolder();
	}

	public FilterFile(R3ServerFileUtil.R3Folder tmpFile, FilenameFilter tmpNameFilter) {
		super();
		file = tmpFile.getFolder();
		namefilter = tmpNameFilter;
	}

	public FilterFile(R3ServerFileUtil.R3Folder tmpFile, FilenameFilter tmpNameFilter, String deniedChild) {
		super();
		file = tmpFile.getFolder();
		namefilter = tmpNameFilter;
		// Resolves the name under the folder, so a folder /opt/app and "logs" gives /opt/app/logs.
		deniedChildren.add(new File(tmpFile.getFolder(), deniedChild).getAbsoluteFile());
	}

	public FilterFile(R3ServerFileUtil.R3Folder tmpFile, String deniedChild) {
		super();
		file = tmpFile.getFolder();
		deniedChildren.add(new File(tmpFile.getFolder(), deniedChild).getAbsoluteFile());
	}

	public FilterFile(R3ServerFileUtil.R3Folder tmpFile, List<String> deniedChildren) {
		super();
		file = tmpFile.getFolder();
		for (String denied : deniedChildren) {
			this.deniedChildren.add(new File(tmpFile.getFolder(), denied).getAbsoluteFile());
		}
	}

	public File getFile() {
		return file;
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter this object's exclusions.
	 */
	public List<File> getDenied() {
		return deniedChildren;
	}

	/**
	 * Null unless a constructor that takes a filter was used.
	 */
	public FilenameFilter getFilenameFilter() {
		return namefilter;
	}

}
