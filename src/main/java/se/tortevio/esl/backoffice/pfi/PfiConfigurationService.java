/*
 * Holds PFI settings read from system parameters. The field defaults apply only until
 * loadConfiguration runs after construction, and it runs again before each message file. The
 * package-private fields are read directly by other classes in the package; the command parser
 * reads deleteDataFileOption, for example. getCharset chooses the reader charset from a byte order
 * mark or from the configured encoding, and it moves the underlying file stream's position.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

@Service("PfiConfigurationService")
public class PfiConfigurationService {
	
	private static final Logger log = LogManager.getLogger(PfiConfigurationService.class);
	
	String messageFilePathName = "C:\\PFIFiles\\MessageFiles";
	boolean deleteDataFileOption = false;
	int  scanningInterval = 30;
	private String itemPropertyValueDelimeter = "-";
	boolean rejectUpdateOnUnlinked = false;
	boolean itemMustExist = false;
	String unknownItemInUpdate = "Install";
	String defaultResultFilePath = "C:\\Pricer\\PFIFiles\\ResultFiles\\ResultFile.r7";
	/**
	 * A null or blank value makes getCharset fall back to the platform default charset.
	 */
	private String inputEncoding = "UTF-8";
	
	@Autowired
	private SystemParameterInternal systemParameter;

	/**
	 * Loads the configuration values from the system parameters.
	 */
	@PostConstruct
	public void loadConfiguration() {
		messageFilePathName = systemParameter.getString(SystemParameters.MESSAGE_FILE_PATH);
		deleteDataFileOption = systemParameter.getBoolean(SystemParameters.PFI_DELETE_DATA_FILE);
		scanningInterval = systemParameter.getInt(SystemParameters.DROP_FOLDER_SCAN_INTERVAL);

		setItemPropertyValueDelimeter(systemParameter.getString(SystemParameters.ITEM_PROPERTY_VALUE_DELIMITER));

		unknownItemInUpdate = systemParameter.getString(SystemParameters.UNKNOWN_ITEM_IN_UPDATE);
		// The comparison ignores case, and an accepted value keeps its original case. For example,
		// "ignore" stays "ignore", while "Skip" is replaced by "Install".
		if(!unknownItemInUpdate.equalsIgnoreCase("Install") 
				&& !unknownItemInUpdate.equalsIgnoreCase("Ignore")
				&& !unknownItemInUpdate.equalsIgnoreCase("Report Error")){
			unknownItemInUpdate = "Install";
		}
		
		rejectUpdateOnUnlinked = systemParameter.getBoolean(SystemParameters.REJECT_UPDATE_ON_UNLINKED);
		itemMustExist = systemParameter.getBoolean(SystemParameters.ITEM_MUST_EXIST);
		
		defaultResultFilePath = systemParameter.getString(SystemParameters.DEFAULT_RESULT_FILE_PATH);
		// The name is not checked here. An unknown name makes Charset.forName throw an unchecked
		// exception when the next message file is read.
		setInputEncoding(systemParameter.getString(SystemParameters.PFI_ENCODING_TYPE));
	}


	public String getResultFileLocation() {
		// Returns the directory part of the result file path, or null if the path has no parent.
		return new File(defaultResultFilePath).getParent();
	}
	
	public String getResultFilePath() {
		return defaultResultFilePath;
	}

	public void setItemPropertyValueDelimeter(final String itemPropertyValueDelimeter) {
		this.itemPropertyValueDelimeter = itemPropertyValueDelimeter;
	}
	
	public String getItemPropertyValueDelimeter() {
		return itemPropertyValueDelimeter;
	}
	
	public String getMessageFilePathName() {
		return messageFilePathName;
	}

	public boolean isItemMustExist() {
		return itemMustExist;
	}
	
	public Charset getCharset(BOMInputStream bofInputStream, FileInputStream fis) throws IOException {
		byte[] buff = new byte[3];
		// Reading up to three bytes through the BOM stream lets hasBOM answer below.
		bofInputStream.read(buff); // Read ahead so a BOM gets detected
		// Moves the raw file channel past the BOM: 3 bytes for UTF-8, set below, 2 for UTF-16, and
		// 0 when there is none.
		if(bofInputStream.hasBOM()){
			fis.getChannel().position(2);
		}else{
			fis.getChannel().position(0);
		}
		Charset charset = null;
		// A detected BOM wins over the configured encoding. A file with a UTF-16LE BOM is read as
		// UTF-16LE even when the encoding is set to UTF-8.
		if(bofInputStream.hasBOM(ByteOrderMark.UTF_8)){
			fis.getChannel().position(3);
			charset = java.nio.charset.StandardCharsets.UTF_8;
		}else if(bofInputStream.hasBOM(ByteOrderMark.UTF_16BE)){
			charset = java.nio.charset.StandardCharsets.UTF_16BE;
		}else if(bofInputStream.hasBOM(ByteOrderMark.UTF_16LE)){
			charset = java.nio.charset.StandardCharsets.UTF_16LE;
		}else if(inputEncoding != null && !inputEncoding.trim().equalsIgnoreCase("")){
			charset = Charset.forName(inputEncoding);
		}else{
			charset = Charset.defaultCharset();
		}
		return charset;
	}


	public int getScanningInterval() {
		return scanningInterval;
	}
	
	public boolean isRejectUpdateOnUnlinked() {
		return rejectUpdateOnUnlinked;
	}
	
	public String getUnknownItemInUpdate() {
		return unknownItemInUpdate;
	}

	public String getInputEncoding() {
		return inputEncoding;
	}
	public void setInputEncoding(String inputEncoding) {
		this.inputEncoding = inputEncoding;
	}
}
