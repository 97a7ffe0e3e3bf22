/*
 * Keeps an installation's history of file-hash comparisons in a JSON file. The factories choose
 * where that file lives. The constructor loads the history, or falls back to a legacy
 * Java-serialized format that it then rewrites as JSON. compareFileHashes walks folders, hashes
 * every accepted file and compares the result against a previous list, such as the one getHistory
 * rebuilds by replaying the stored entries. The resulting comparison is recorded with add and
 * saved with persist.
 */
package se.tortevio.basesupport.hash;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.prc_new.hash.ConfigurationFilter;

public class InstallationHash implements Serializable {

	private static final Logger log = LogManager.getLogger(InstallationHash.class);

	private static final long serialVersionUID = -1171773440462938800L;

	private List<InstallationHashComparison> history;

	/**
	 * getHistory overwrites this with the date of the last replayed entry, or with null when there
	 * is none.
	 */
	private Date historyDate = new Date();

	private File storagePath;

	private static final String FILE_NAME = ".pricerInstallHash";

	/**
	 * A history of installations, when and were the installation was.
	 */
	private InstallationHash(File storagePath) {
		super();
		this.storagePath = storagePath;
		// Read previous history
		if(storagePath.exists()) {
			// If reading fails with a non-parse IOException, history starts empty (a missing file leaves it null).
			readHistory();
		} else {
			history = new ArrayList<>();
		}
	}

	public void add(InstallationHashComparison newHash) {
		history.add(newHash);
	}

	/**
	 * The storage file sits directly in the installation directory, so its parent is that
	 * directory.
	 */
	public File getInstallPath() {
		return storagePath.getParentFile();
	}
	
	/**
	 * Replays the history and returns the latest known hash of every file.
	 * 
	 * @return the added files, with modified ones replaced by their latest hash
	 */
	public List<HashFile> getHistory(){
		// Replays the entries in stored order. For example, entry 1 adds A(h1) and B(h2), then
		// entry 2 modifies A to h3, which gives [A(h3), B(h2)]. A modified file that was never
		// added is dropped.
		List<HashFile> returnList = new ArrayList<>();
		Date noLongerThisDate = null;
		if(history != null) {
			for(InstallationHashComparison h : history){
				noLongerThisDate = h.getDate();
				if(h.getAdded().size() > 0){
					returnList.addAll(h.getAdded());
				}
				if(h.getModified().size() > 0){
					update(returnList, h.getModified());
				}
			}
		}
		this.historyDate = noLongerThisDate;
		return returnList;
	}
	
	private void update(List<HashFile> compareList, List<HashFile> modifiedList){

		for(HashFile modified : modifiedList){
			for(HashFile existing : compareList){
				// Files are matched by path only, so the replaced element may carry a different
				// hash.
				if(existing.getDfile().equals(modified.getDfile())){
					// lastIndexOf finds the position through HashFile.equals, which compares the
					// path and the hash.
					int index = compareList.lastIndexOf(existing);
					compareList.remove(index);
					compareList.add(index, modified);
					// Leaving the loop right after changing the list stops the for-each iterator
					// from throwing a ConcurrentModificationException.
					break;
				}
			}
		}
		
	}
	
	/**
	 * Persist this information
	 */
	public void persist() {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// Writes the whole history as JSON and replaces the file's contents. A failure is only
			// logged, so callers cannot tell whether the save worked.
			objectMapper.writeValue(storagePath, history);
			log.info("L44510 : Saved {}", FILE_NAME);
		} catch (IOException e) {
			log.error("L44509 : Could not write index history to file {}", FILE_NAME, e);
		}
	}

	private void readHistory() {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			TypeReference<List<InstallationHashComparison>> typeRef = new TypeReference<List<InstallationHashComparison>>() { };
			// The file is replaced only after parsing succeeds. A FileNotFoundException leaves the
			// field unchanged, while other IOExceptions reset it to an empty list and leave the
			// file untouched.
			history = objectMapper.readValue(storagePath, typeRef);
		} catch (FileNotFoundException e) {
			log.error("L44495 : No file at index location: "+storagePath.getAbsolutePath(), e);
		} catch (JsonParseException e) {
			log.warn("L44499 : Not valid JSON when parsing {}", FILE_NAME);
			// This might be an old version of this hash file.
			// Try to read the old way then persist and next time it should read correctly
			readOldHistory();
		} catch (IOException e) {
			log.error("L44501 : Unknown exception when trying to read file {}", FILE_NAME, e);
			history = new ArrayList<>();
		}
	}

	@Deprecated
	private void readOldHistory() {
		log.info("L44502 : Fallback to the old way of reading the file {} as a serialized Java object instead of json", FILE_NAME);
		try (
				ObjectInputStream hashFile = new AugmentedObjectInputStream(new FileInputStream(storagePath));
		) {
			history =  (List<InstallationHashComparison>) hashFile.readObject();
			InstallationHashComparison change = null;
			for(Iterator<InstallationHashComparison> changes = history.iterator(); changes.hasNext(); ){
				change = changes.next();
				if(change.getSerialVUID() == 0){ // entries written before the field existed
					change.updateSerialVUID();
				}
			}
			persist();
		} catch (FileNotFoundException e) {
			log.debug("L36930 : No file at index location: "+e.getMessage());
			createEmptyHashIndexFile();
		} catch (IOException e) {
			createEmptyHashIndexFile();
		} catch (ClassNotFoundException e) {
			log.debug("L36932 : Could not read index correctly: "+e.getMessage());
			createEmptyHashIndexFile();
		}
	}

	/**
	 * After this the file holds an empty JSON array, so the next comparison reports every file as
	 * added.
	 */
	private void createEmptyHashIndexFile() {
		log.warn("L44508 : Could not read old history. Creating an empty file {}. All files will be added to the backup in the future.", FILE_NAME);
		deleteHistory();
		persist();
	}

	public File getStoragePath() {
		return storagePath;
	}

	/**
	 * Deletes the local index. Should be called if the index file is unreadable.
	 * 
	 */
	public void deleteHistory(){
		// The result of delete is ignored; the in-memory history is reset regardless.
		getStoragePath().delete();
		history = new ArrayList<InstallationHashComparison>();
	}

	/**
	 * The absolute form of "." ends with a separator and a dot, and cutting two characters leaves
	 * the working directory, e.g. /opt/app/. gives /opt/app/.pricerInstallHash.
	 */
	public static InstallationHash getDefault(){
		File rel = new File(".");
		return new InstallationHash(new File(rel.getAbsolutePath().substring(0, rel.getAbsolutePath().length()-2), FILE_NAME));
	}
	/**
	 * Get the installation hash stored in the supplied directory, or the default one
	 * if it is not an existing directory.
	 * 
	 * @param tmpF
	 * @return
	 */
	public static InstallationHash getInstallationHash(File tmpF) {
		// A null path, a missing one or a plain file all fall back to the working-directory
		// default.
		if(tmpF != null && tmpF.exists() && tmpF.isDirectory()){
			return new InstallationHash(new File(tmpF.getAbsoluteFile(), FILE_NAME));
		}
		return getDefault();
	}
	
	/**
	 * Folders that do not exist are skipped, and results are joined in folder order.
	 */
	private static List<HashFile> getFileHashes(List<File> tmpFolders, HashFilter tmpFilter) {
		List<HashFile> res = new ArrayList<>();
		for(File tmpFolder : tmpFolders){
			if(tmpFolder.exists()){
				List<HashFile> newFolderRes = getFileHashes(tmpFolder, tmpFilter);
				if(newFolderRes.size()>0){
					res.addAll(newFolderRes);
				}
			}
		}
		return res;
	}

	private static List<HashFile> getFileHashes(File tmpF, HashFilter tmpFilter) {
		List<HashFile> res = new ArrayList<>();
		// listFiles returns null when the path is not a readable directory, which yields an empty
		// result.
		File [] sub = tmpF.listFiles();
		if(sub==null){
			return res;
		}
		for(File f : sub){
			if(f.isDirectory()){
				// MySql/tmp directories are skipped before the filter is consulted.
				if(!isMySqlTmpDir(f))
				{
					// A rejected directory prunes its whole subtree.
					if(tmpFilter==null || tmpFilter.accept(f)){
						List<HashFile> newDirList = getFileHashes(f, tmpFilter);
						if(newDirList.size()>0){
							res.addAll(newDirList);
						}
					}
				}
			} else {
				try{
					if(tmpFilter==null || tmpFilter.accept(f)){
						res.add(HashFile.getFileHash(f));
					}
				}catch(IOException e){
					log.error("E36934 : Retrieve hash correctly: "+e.getMessage(), e);
				}
			}
		}
		return res;
	}

	private static boolean isMySqlTmpDir(File file) {
		// Matches paths by case-sensitive suffix, so /data/MySql/tmp is excluded but
		// /data/mysql/tmp is not.
		return file.getAbsolutePath().endsWith("MySql"+File.separator+"tmp");
	}

	/**
	 * Compare hashes. Find added and modified.
	 * 
	 * @param tmpReason
	 * @param tmpF
	 * @param previousHashList
	 * @return
	 */
	public static InstallationHashComparison compareFileHashes(InstallationHashComparison.UpdateReason tmpReason, File tmpF, List<HashFile> previousHashList, ConfigurationFilter filter) {
		boolean found;
		List<HashFile> modiList = new ArrayList<>();
		List<HashFile> list = new ArrayList<>();
		// With a filter, tmpF is ignored and the filter's own folders are walked instead.
		List<HashFile> currentHashList = (filter==null) ? getFileHashes(tmpF, filter) : getFileHashes(filter.getFolders(), filter);
		for(HashFile current : currentHashList){
			found = false;
			if(current.getDfile().getName().equals(FILE_NAME)) {
				// Do not compare with the hash file itself!
			} else {
				// A linear search by path: a match with a different digest goes to modified, a
				// match with an equal digest to neither list, and no match to added. Files that
				// have disappeared since the previous list are not reported.
				for(HashFile previous : previousHashList){
					if(previous.getDfile().equals(current.getDfile())){
						found = true;
						if(!Arrays.equals(previous.getHash(), current.getHash())){
							modiList.add(current);
						}
						break;
					}
				}
				if(found==false){
					list.add(current);
				}
			}
		}
		// The constructor takes modified before added.
		return new InstallationHashComparison(tmpReason, modiList, list);
	}

}
