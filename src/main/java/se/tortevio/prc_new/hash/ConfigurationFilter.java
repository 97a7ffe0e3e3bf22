/*
 * Decides which files take part in hashing: the r3server folder itself, plus any file or folder
 * that lies under one of the listed FilterFile roots. A file under a root passes the root's
 * filename filter if it has one; otherwise it passes only when it is not in that root's denied
 * list. getFolders exposes the roots, and subclasses replace the folders array to hash other
 * locations.
 */
package se.tortevio.prc_new.hash;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import se.tortevio.basesupport.hash.FilterFile;
import se.tortevio.basesupport.hash.HashFilter;
import se.tortevio.basesupport.util.R3ServerFileUtil.R3Folder;

public class ConfigurationFilter implements HashFilter {

	protected FilenameFilter java = (d, s) -> s.endsWith(".java");
	protected FilenameFilter xml = (d, s) -> s.endsWith(".xml");
	/**
	 * Among the default roots, only CONFIG uses this filter; the others accept every file.
	 */
	protected FilenameFilter config = (d, s) -> {
		return s.endsWith(".xml") || s.endsWith(".txt") || s.endsWith(".prop") || s.endsWith(".properties");
	};
	protected File r3server = R3Folder.R3SERVER.getFolder();

	protected FilterFile[] folders = { new FilterFile(R3Folder.IMAGES), new FilterFile(R3Folder.ADAPTER),
			new FilterFile(R3Folder.CONFIG, config), new FilterFile(R3Folder.REPORTS) };

	@Override
	public boolean accept(File file) {
		if (file.equals(r3server))
			return true;

		return Arrays.stream(folders).anyMatch(folder -> isValid(file, folder));
	}

	// Walks up from the file towards r3server looking for the filter's folder
	private boolean isValid(File file, FilterFile ff) {
		// The walk moves copy upward and stops at r3server or the filesystem root. For example,
		// r3server/config/a.txt fails the check once, then matches at config, and config's filter
		// accepts it by its suffix.
		File copy = file;
		File parent = file.getParentFile();
		while (parent != null && !copy.equals(r3server)) {
			if (ff.getFile().equals(copy)) {
				// A file under a filtered root is decided by the filter alone, while folders and
				// files under unfiltered roots are checked against the denied list.
				if (file.isFile() && ff.getFilenameFilter() != null) {
					return ff.getFilenameFilter().accept(parent, file.getName());
				}
				return ff.getDenied().stream().noneMatch(denied -> denied.equals(file));
			} else {
				copy = copy.getParentFile();
				if (copy == null)
					return false;
				parent = copy.getParentFile();
			}
		}
		return false;
	}

	@Override
	public List<File> getFolders() {
		return Arrays.stream(folders).map(FilterFile::getFile).collect(Collectors.toList());
	}
}
