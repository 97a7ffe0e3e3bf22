package se.tortevio.basesupport.hash;

import java.io.File;
import java.util.List;

/**
 * Supplies the root folders and decides per entry; a rejected directory is not descended into.
 */
public interface HashFilter {

	
	
	/**
	 * @return the folders to hash
	 */
	public List<File> getFolders();

	/**
	 * @param folder
	 * @return true if this file should be regarded for hashing.
	 */
	public boolean accept(File folder);

}
