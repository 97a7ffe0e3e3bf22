/*
 * Downloads files whose names match a regex from one FTP directory into a local folder, removing
 * each file from the server after it is retrieved. The package-visible downloadFiles first parses
 * the server URL into the host, port and path fields. setupFTPClient then connects, logs in and
 * changes to that path, and the listing is filtered and optionally widened with files that share a
 * base name. The private downloadFiles then retrieves each file. The host, port and path fields
 * are shared per-call state that the helpers use for connecting and for log messages, so the URL
 * parse must come before setupFTPClient. The result is true only when at least one file was both
 * downloaded and removed from the server.
 */
package se.tortevio.textfileadaptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Helper class for downloading files from FTP server
 *
 */
public class FtpFileDownloader {
	private static final Logger log = LogManager.getLogger(FtpFileDownloader.class);
	
	private String ftpHost;
	private int ftpPort;
	private String ftpPortString;
	private String ftpPath;
	
	boolean downloadFiles(String folderToSave, String fileNamePattern, String server, String user, String pwd, boolean addRelated) {
		try {
			URL url = new URL(server);
			
			ftpHost = url.getHost();
			ftpPort = (url.getPort() == -1 ? 21 : url.getPort());
			ftpPortString = Integer.valueOf(ftpPort).toString();
			ftpPath = url.getPath();
		} catch (MalformedURLException e) {
		}
		
		// Counts files that were both retrieved and deleted on the server; it stays 0 if an
		// IOException occurs before the download loop.
		int done = 0;
		FTPClient ftpClient = new FTPClient();
		
		try {
			log.debug("L46361 : Connecting to FTP.");
			if (!setupFTPClient(ftpClient, user, pwd)) {
				log.warn("L46360 : Failed to setup FTP client.");
				return false;
			}
			log.debug("L46362 : Connected to FTP server.");
			
			// Lists the working directory chosen in setupFTPClient.
			FTPFile[] allFtpFiles = ftpClient.listFiles();
			List<FTPFile> ftpFiles = new ArrayList<FTPFile>();
			
			for (FTPFile file : allFtpFiles) {
				// Directories and other non-file entries are dropped, and fileNamePattern must
				// match the whole name as a Java regex because String.matches is used.
				if (file.isFile() && file.getName().matches(fileNamePattern)) {
					ftpFiles.add(file);
				}
			}
			
			// add related files with the same base name (myFile.* for myFile.png)
			if (addRelated) {
				// Example: the matches are [a.png] and the server holds a.png, a.txt and b.txt.
				// The base "a" gives a pattern that adds a.txt, skips a.png because it is already
				// matched, and ignores b.txt. The original matches are then appended, so the final
				// order is [a.txt, a.png]. The two contains checks keep each file from being
				// listed twice.
				List<FTPFile> ftpFilesTemp = ftpFiles;
				ftpFiles = new ArrayList<FTPFile>();
				for (FTPFile file : ftpFilesTemp) {
					String relatedPattern;
					String ftpName = file.getName();
					if(ftpName.contains(".")) {
						// Only the last extension is stripped, so "x.tar.gz" gives base "x.tar"; a
						// name without a dot is used whole.
						ftpName = ftpName.substring(0, ftpName.lastIndexOf('.'));
					}
					
					// Quoting makes regex characters in the base name match literally, and the
					// suffix requires a dot followed by anything.
					relatedPattern = Pattern.quote(ftpName) + "\\..*";
					
					for (FTPFile file2 : allFtpFiles) {
						if (file2.isFile() && file2.getName().matches(relatedPattern) && !ftpFilesTemp.contains(file2)
								&& !ftpFiles.contains(file2)) {
							ftpFiles.add(file2);
						}
					}
				}
				
				ftpFiles.addAll(ftpFilesTemp);
			}
			
			done = downloadFiles(ftpClient, folderToSave, ftpFiles);
		} catch (IOException e) {
			log.error("L46358 : FTP download failed.", e);
			return false;
		} finally {
			// Runs in finally, so the session is closed after success, an early return or an
			// IOException; errors while closing are only logged.
			try {
				ftpClient.logout();
				ftpClient.disconnect();					
			} catch (Exception e) {
				log.error("L46359 : FTP disconnect failed.", e);
			}
		}
		
		return done != 0;
	}
	
	/**
	 * Retrieves each listed file into localFolder under its server name. A file counts only when
	 * retrieval and the server-side delete both succeed; otherwise the local copy is deleted
	 * again. An IOException from opening a local file or from the client propagates and stops the
	 * remaining files.
	 */
	private int downloadFiles(FTPClient ftpClient, String localFolder, List<FTPFile> ftpFiles) throws IOException {
		int done = 0;
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		
		for (FTPFile file : ftpFiles) {
			log.debug("L46363 : Downloading {} using FTP.", file.getName());
			// Rejected names (empty, ".", "..", or containing a path separator) are logged and
			// skipped, so every local file is created directly inside localFolder.
			if (!isPlainFileName(file.getName())) {
				log.warn("W52083 : Failed to download file '" + file.getName() + "' from " + ftpHost + ":" + ftpPortString + ftpPath);
				continue;
			}
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				
			File localFile = new File(localFolder, file.getName());
			OutputStream outputStream = new FileOutputStream(localFile);
			
			boolean success = ftpClient.retrieveFile(file.getName(), outputStream);
			outputStream.close();
			
			if (success) {					
				boolean deleted = ftpClient.deleteFile(file.getName());
				
				if (deleted) {
					log.info("I52081 : FTP file '" + file.getName() + "' was successfully downloaded and removed");
					done++;
				} else {
					localFile.delete();
					log.warn("W52082 : FTP file '" + file.getName() + "' was successfully download, but failed to be removed from the server (" 
						 + ftpHost + ":" + ftpPortString + ftpPath + ")");
				}
			} else {
				localFile.delete();
				log.warn("W52083 : Failed to download file '" + file.getName() + "' from " + ftpHost + ":" + ftpPortString + ftpPath);
			}
		}
		return done;
	}
	
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}
	
	private boolean setupFTPClient(FTPClient ftpClient, String user, String pwd) throws IOException {
		// Timeout for connecting to FTP
		ftpClient.setConnectTimeout(10 * 1000);
		
		// The 10-second connect timeout must be set before connect to take effect; passive mode is
		// set after connecting.
		ftpClient.connect(ftpHost, ftpPort);
		ftpClient.enterLocalPassiveMode();
		// A rejected login or a missing directory returns false instead of throwing, and the
		// caller then reports failure; network errors still throw IOException.
		if (!ftpClient.login(user, pwd)) {
			log.warn("W52079 : FTP login failed at '" + ftpHost + ":" + ftpPortString + "'");
			return false;
		}
		
		if (!ftpClient.changeWorkingDirectory(ftpPath)) {
			log.warn("W52080 : FTP directory '" + ftpPath + "' was not found at '" + ftpHost + ":" + ftpPortString + "'");
			return false;
		}
		
		return true;
	}
}
