package se.tortevio.infrastructure.basestationframecommunication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read hex data file and parse it into records readable by e3 base stations.
 * A non 0 record type given to the constructor is applied to all parsed records.
 * 
 *
 */
public class HexFileParser {

	private static final Logger logger = LogManager.getLogger(HexFileParser.class);

	private ArrayList<HexFileRecord> records;
	private int dataSum;
	private byte[] pageAddress;
	private int[] maxAddress;
	private byte[] checksum;
	private int recordCount = 0;
	private byte recordTypeOverride = 0; //a non 0 record type will be applied to all lines in the hex to be parsed.

	public HexFileParser(String hexFileName) {
		parseFile(hexFileName);
	}
	
	/**
	 * The override is applied after the data sum is taken, so it changes record types but not
	 * which data is summed.
	 */
	public HexFileParser(String hexFileName, byte recordType) {
		recordTypeOverride = recordType; 
		parseFile(hexFileName);
	}

	public void parseFile(String hexFileName) {
		String line;

		int index = 0;
		int i = 0;
		int j = 0;
		pageAddress = new byte[2];
		maxAddress = new int[2];
		// At most 5000 data lines fit. A longer file throws inside the loop, keeping the records
		// parsed so far and leaving checksum null.
		StringBuffer[] hexFileLines = new StringBuffer[5000];
		BufferedReader br = null;

		records = new ArrayList<>();
		maxAddress[0] = 0;
		maxAddress[1] = 0;
		dataSum = 0;

		// If the file cannot be opened, records stay empty and checksum stays null.
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(hexFileName)));
		} catch (FileNotFoundException e) {
			logger.error("E14096 : FileNotFoundException in BSFC - HexFileParser " + e.getMessage() , e);
			return;
		} catch (Exception e1) {
			logger.error("E14098 : Error in BSFC - HexFileParser " + e1.getMessage() , e1);
			return;
		}
		try {
			line = br.readLine();
			// Each line holds fixed hex fields: count at 1-2, address high and low at 3-6, type at
			// 7-8, then count data bytes from 9.
			do {
				j++;
				hexFileLines[index] = new StringBuffer(line);
				int data = Integer.parseInt(hexFileLines[index].substring(1, 3), 16);
				if (data == 0) {
					// The address of the zero-count record becomes the page address.
					pageAddress[0] = (byte)Integer.parseInt(hexFileLines[index].substring(3, 5), 16);
					pageAddress[1] = (byte)Integer.parseInt(hexFileLines[index].substring(5, 7), 16);
					// a record without data ends the parsing
					break;
				} else {
					int argument = Integer.parseInt(hexFileLines[index].substring(3, 5), 16);
					int command = Integer.parseInt(hexFileLines[index].substring(5, 7), 16);
					byte[] a = new byte[2];
					a[0] = (byte)argument;
					a[1] = (byte)command;
					trackMaxAddress(argument,command);

					byte b = (byte)Integer.parseInt(hexFileLines[index].substring(7, 9), 16);
					i = 9;
					byte[] dataA = new byte[data];
					for (int k=0; k<data; k++) {
						int d = Integer.parseInt(hexFileLines[index].substring(i, i+2), 16);
						dataA[k] = (byte)d;
						// Only records of original type 0 add to dataSum, and this happens before
						// any override.
						if (b == 0) this.dataSum += d;

						i = i + 2;
					}
					if (recordTypeOverride != 0) b = recordTypeOverride;
					HexFileRecord hfr = new HexFileRecord(a, dataA, b);
					records.add(hfr);

					index++;
				}
			} while ((line = br.readLine()) != null);
			// Runs after the zero-count break as well as at end of file.
			this.computeChecksum(this.dataSum);
		} catch (Exception e1) {
			logger.error("E14100 : Error in BSFC - HexFileParser " + e1.getMessage() , e1);
		} finally { // no matter what happens always try close the file stream
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error("E14254 : Unable to close stream: " + e.getMessage(), e);
				}
			}
		}
	}

	public ArrayList<HexFileRecord> getRecords() {
		return this.records;
	}

	public byte[] getChecksum() {
		return this.checksum;
	}

	public byte[] getPageAddress() {
		return this.pageAddress;
	}
	
	public byte[] getMaxAddress() {
		byte[] maxAddr = new byte[2];
		maxAddr[0] = (byte)this.maxAddress[0];
		maxAddr[1] = (byte)this.maxAddress[1];
		
		return maxAddr;
	}	
	/**
	 * Tracks the highest address used
	 * @param msb high byte of the address
	 * @param lsb low byte of the address
	 */
	private void trackMaxAddress(int msb, int lsb) {
		// Records whose high address byte is 0 are neither counted nor compared. Otherwise the
		// high byte is compared first, then the low.
		if (msb == 0) 
			return;
		this.recordCount++;
		if (msb > this.maxAddress[0]) {
			this.maxAddress[0] = msb;
			this.maxAddress[1] = lsb;
		} else if (msb == this.maxAddress[0]){
			if (lsb > this.maxAddress[1]) {
				this.maxAddress[0] = msb;
				this.maxAddress[1] = lsb;
			}
		}
	}

	private void computeChecksum(int sum) {
		try {
			this.checksum = new byte[2];
			// The sum is cut to 16 bits and split into high and low bytes, e.g. 70000 gives
			// 0x1170, bytes 0x11 and 0x70.
			String hexString = Integer.toHexString(sum % (256 * 256));
			// pad to four hex digits so both checksum bytes are split correctly
			for (int i = hexString.length(); i < 4; i++) {
				hexString = "0" + hexString;
			}
			this.checksum[0] = (byte)Integer.parseInt(hexString.substring(0, 2), 16);
			this.checksum[1] = (byte)Integer.parseInt(hexString.substring(2), 16);
		} catch (Exception e) {
			logger.error("E14102 : Error in BSFC - HexFileParser.setChecksum " + e.getMessage() , e);
		}
	}
}
