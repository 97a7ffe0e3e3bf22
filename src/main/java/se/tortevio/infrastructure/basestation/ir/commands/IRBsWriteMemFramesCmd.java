package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.infrastructure.basestationframecommunication.HexFileRecord;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Downloads the hex file to the basestation.
 *
 */
public class IRBsWriteMemFramesCmd extends BSCommand {
	private static final Logger logger = LogManager.getLogger(IRBsWriteMemFramesCmd.class);
	/**
	 * Records stay in the order the parser returned them. One is removed for each frame built, so
	 * this count shrinks by one per frame.
	 */
	private ArrayList<HexFileRecord> records = null;

	/* the method used for building the correct frames */
	private IWriteMemFramesCmd builder = null;

	/**
	 * Constructor. 
	 * 
	 * @param base base station to download the hex file to
	 * @param parser class that contain all the frame data that will be sent
	 * @param builder a class that builds the correct frames for either the
	 * 		  transceivers or the base station
	 */
	public IRBsWriteMemFramesCmd(Basestation base, HexFileParser parser, IWriteMemFramesCmd builder) {
		super(base, BasestationCommand.TD_WRMEM, null);
		records = parser.getRecords();
		this.builder = builder;
	}
	
	@Override 
	public boolean isComplete() {
		logger.debug("D90089 : there are " + records.size()+ " left frames");
		// Are there more records to send?
		return records.size() > 0;
	}

	/**
	 * Responsible for creating the frames with data from the next
	 * record in the list of all records.
	 */
	@Override 
	public IRFrame buildFrame() { 
		byte[] payloadData = null;
		// Takes the first record. Calling this with no records left throws
		// IndexOutOfBoundsException.
		HexFileRecord currRecord = records.remove(0); // get the record at index 0
		byte[] address = currRecord.getAddress(); // get the exactly address for where this data should be placed
		byte[] data = currRecord.getData(); // get the data that should be written
		byte type = currRecord.getType();   // get the type (e.g. data)
		// The builder decides the framing for the target, for example transceiver frames via
		// TRXWriteMemFramesCmd.
		payloadData = builder.buildFrame(data, address, type);
		 
		frame = new IRFrame(this, payloadData);
		return frame;
	}

	@Override
	protected void parseResponse(byte []data) throws BadResponseException {
		// No specified response data.
	}

	@Override
	public String describe() {
		return "IRBsWriteMemFramesCmd";
	}

}
