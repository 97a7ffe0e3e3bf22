/*
 * Disposes of data files after processing, based on the current configuration from Configuration.
 * A successful file is deleted outright when deletion is enabled with no delay. Otherwise it is
 * copied into a "processed" folder beside it, and a failed file goes to "processed/errors". Each
 * move is a copy followed by a delete, and copyFile reports through lastCopySucceeded so the
 * source is removed only after a complete copy. deleteOldFiles separately purges aged files from
 * the scan folder's processed folder, and getResultFolder ensures a "results" folder exists.
 */
package se.tortevio.textfileadaptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class to handle history of processed data files
 * 
 *
 */

public class ProcessedFileHistory {
		
		private static final Logger log = LogManager.getLogger(ProcessedFileHistory.class);
		
		// Set by copyFile: true only when the whole file was copied and both streams closed.
		private boolean lastCopySucceeded;
		
		void moveFileToHistory(File file, boolean wasSuccessful) {
			if(wasSuccessful) {
				if(shouldDeleteFileOnCompletion()) {
					boolean success = file.delete();
					
					String prefix = success ? " was deleted successfully" : " could not be deleted";
					
					log.info("I52042 : The file " + file.getName() + prefix);
				} else {
					moveToBackupFolder(file);
				}
			} else {
				moveToErrorFolder(file);
			}
		}
	
		void deleteOldFiles() {
			ConfigData file = Configuration.getCurrentConfigData();
			
			// Purging runs only when deletion is enabled; with a delay of 0 or less, files were
			// already deleted in moveFileToHistory.
			if(file.isDeleteProcessedFiles()) {
				String path = file.getScanFolderPath() + File.separator + "processed";
				File backup = new File(path);
				File[] filesToDel = backup.listFiles();
				
				if(filesToDel == null) {
					return;
				}
				
				for(File bf : filesToDel) {
					// The cutoff is now minus the delay in days, kept in long arithmetic by the
					// 1000l literal; a delay of 7 removes files last modified more than
					// 604,800,000 ms ago.
					long tmstm = new Date().getTime() - ((1000l*60*60*24) * file.getDelayUntilDeleteProcessedFiles());
					
					String regexpPattern = FileScanner.convertPatternToRegexp(file.getFileNamePattern());
					
					// isFile excludes the errors subfolder, and only names matching the configured
					// file pattern, converted to a regex by FileScanner, are deleted.
					if(bf.isFile() && bf.lastModified() < tmstm  && Pattern.matches(regexpPattern, bf.getName())) {
						bf.delete();
					}
				}
			}
		}
		
		String getResultFolder() {
			String path = Configuration.getCurrentConfigData().getScanFolderPath() + File.separator + ("results");
			// The folder is created if missing, and the path is returned even when creation
			// failed.
			createFolder(path);			
			return path;
		}
		
		private void moveToErrorFolder(File filePath) {
			log.info("I52056 : Moving file : " + filePath.getName() + " to error folder");
			
			// The folders are placed under the file's own parent directory, not under the
			// configured scan folder.
			File file = filePath.getParentFile();
			String path = file.getAbsolutePath() + File.separator + "processed";
			createFolder(path);
			
			path += File.separator + "errors";
			createFolder(path);
			
			copyFile(filePath.getAbsolutePath(), path + File.separator + filePath.getName());
			// The source is deleted only after a complete copy; if the copy fails, the file stays
			// where it was.
			if(lastCopySucceeded && !filePath.delete()) {
				log.error("E70141 : Failed to remove the already processed file : " + filePath.getName());
			}
		}
		
		private void moveToBackupFolder(File filePath) {
			log.info("I52041 : Moving file : " + filePath.getName() + " to Processed folder");
			
			File file = filePath.getParentFile();
			String path = file.getAbsolutePath() + File.separator + "processed";
			createFolder(path);

			copyFile(filePath.getAbsolutePath(), path + File.separator + filePath.getName());
			if(lastCopySucceeded && !filePath.delete()) {
				log.error("E70142 : Failed to remove the already processed file : " + filePath.getName());
			}
		}
		
		private void createFolder(String dir) {
			File file = new File(dir);

			// mkdir is also attempted when a non-directory with that name exists; that attempt
			// fails and is only logged.
			if (!file.exists() || !file.isDirectory()) {
				boolean success = file.mkdir();

				String prefix = success ? " successfully created" : " could not be created";
				
				log.info("I52043 : Directory " + file.getName() + prefix);
			}
		}

	    /**
	     * A positive delay keeps files in processed until deleteOldFiles removes them; a delay of
	     * zero or less deletes them immediately.
	     */
	    private boolean shouldDeleteFileOnCompletion() {
	        return Configuration.getCurrentConfigData().isDeleteProcessedFiles() &&
	               Configuration.getCurrentConfigData().getDelayUntilDeleteProcessedFiles() <= 0;
	    }
		
		private void copyFile(String srFile, String dtFile){
			InputStream in;
			lastCopySucceeded = false;
			
	        try{
	        	in = new FileInputStream(srFile);
	        }catch(FileNotFoundException fnf){
				log.error("E52016 : Cannot find file \"" + srFile + "\".");
				return;		
	        }
	        
			File f2 = new File(dtFile);
			int ctr = 0;
			// Existing files are never overwritten: the copy tries name(1), name(2) and so on
			// until a name is free, so report.txt becomes report(1).txt.
			while(f2.exists()){
				f2 = getNewFile(new File(dtFile).getAbsolutePath(), ++ctr);
			}

	        OutputStream out;
	        int numBytes = 0;
			
			try{
				out = new FileOutputStream(f2);
			}catch(IOException io){
				log.error("E52017 : Can't open output file \"" + dtFile + "\".");
				return;
			}
			
			// Copies byte by byte, and numBytes is logged if the copy fails part way;
			// lastCopySucceeded becomes true only after both streams close.
			try{
				for(;;){
					int ch = in.read();
					if (ch == -1)
						break;
					out.write(ch);
					numBytes++;
				}
				
				in.close();
				out.close();
				lastCopySucceeded = true;
			}catch(Exception ie){
				log.error("E52018 : Error occured while copying.  " + numBytes + " bytes copied.");
			}
			return;
		}
		
		/**
		 * The counter is inserted before the last dot only when the final path segment contains
		 * one, so "data.csv" with 2 gives "data(2).csv" and "data" gives "data(2)".
		 */
		static File getNewFile(String fileName, int counter){
			StringBuilder sb = new StringBuilder(fileName);
			if(fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length()).contains(".")){
				sb.insert(fileName.lastIndexOf("."), "(" + counter + ")");
			}else{
				sb.append("(").append(counter).append(")");
			}
			File f ;
			f = new File(sb.toString());
			return f;
		}
	}
