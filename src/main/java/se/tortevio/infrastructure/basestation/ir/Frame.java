/*
 * Holds one outgoing basestation frame: its raw request bytes, the originating request, the raw
 * and parsed reply, and transmission bookkeeping (state, slot, timing and ack flags) that callers
 * manage. setResponse stores the reply and parses it at once through parseResponse, which reads
 * the command byte from the request data, so data must be set before a reply is attached. The
 * error checks read fixed offsets of the raw reply. calculateTransmissionTime sums per-symbol
 * durations over the request payload and caches the result. Each instance takes the next value of
 * a shared counter as its id.
 */
package se.tortevio.infrastructure.basestation.ir;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.ModulationType;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoFrame;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.infrastructure.basestation.BasestationResponseIR;
import se.tortevio.infrastructure.basestation.PLResponse;
import se.tortevio.infrastructure.basestation.PLResponseSpecification;
import se.tortevio.infrastructure.basestation.TransceiverResponseSpecifications;
import se.tortevio.plframetransmission.exception.InvalidFrameStateException;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * 
 * Frame class for transmission type frames creation
 * 
 */

public class Frame {
	private static final Logger logger = LogManager.getLogger(Frame.class);
	/**
	 * Shared by all instances; getAndIncrement is atomic, so frames created concurrently still get
	 * distinct ids, the first being 0x64.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger(0x64);

	private PLFTRequest request;
	/**
	 * Assigned once at construction; there is no setter.
	 */
	private int id = idCounter.getAndIncrement();
	private BasestationResponseIR response;
	/**
	 * Set by callers through setTransmitTime, unlike transmissionTime, which only
	 * calculateTransmissionTime writes.
	 */
	private long transmitTime = 0;
	private boolean finished;
	private long transmissionTime;
	private byte[] data;
	private byte[] responseBytes;
	private FrameState state = FrameState.READY;
	private boolean ackRequested = false;
	private FrameType type;
	/**
	 * Stays -1 until a caller assigns a slot through setSlot.
	 */
	private int slot = -1;
	/**
	 * The IR-key button a key frame programs; 0 for other frames.
	 */
	private byte buttonCode;

	/**
	 * Per-symbol durations summed by calculateTransmissionTime: the dibit table is indexed by a
	 * 2-bit value (0-3) and the nibble table by a 4-bit value (0-15), so every masked index is in
	 * range.
	 */
	private final static int[] dibitDurations = { 101, 284, 162, 223 };
	private final static int[] nibbleDurations = { 48, 72, 56, 64, 168, 144, 160, 152, 104, 80, 96, 88, 112, 136, 120,
			128 };

	public Frame(byte[] requestBytes, FrameType type) {
		this.type = type;
		this.data = requestBytes;
	}

	public Frame(byte[] requestBytes) {
		this(requestBytes, FrameType.REGULAR);
	}

	public Frame(byte[] requestBytes, PLFTRequest request) {
		this(requestBytes, FrameType.REGULAR);
		this.request = request;
	}

	/**
	 * Throws instead of returning null, so a reply cannot be read before setResponse has stored
	 * one.
	 */
	public byte[] getResponse() throws InvalidFrameStateException {
		if (responseBytes == null) {
			throw new InvalidFrameStateException(" Response is Null");
		}
		return responseBytes;
	}

	/**
	 * Calculates what the theoretical transmission time should be.
	 * 
	 * @param spec
	 *            The transmission specification to use for calc.
	 * @param startTime
	 *            The base time to start the timing from.
	 * @return The time to transmit the frame data.
	 */
	public long calculateTransmissionTime(ProtocolSpecification spec, int startTime) {

		// Starts from the caller's base time, so the result is startTime plus the symbol
		// durations, not the duration alone.
		long totalTime = startTime;
		byte[] frame = getData();
		// Shorter frames return 0 and leave the cached transmissionTime unchanged.
		if (frame.length < 13) {
			logger.debug(
					"L44868 : {} Frame not according to specification, no BS wrap. Unable to generate correct transmission time",
					request != null ? request.getBarcode() : null);
			return 0;
		}
		// Skips the first 11 bytes and the last 2; a 13-byte frame covers no bytes and returns
		// startTime.
		for (int i = 11; i < frame.length - 2; i++) {
			byte currentByte = frame[i];
			if (spec.getType() == ModulationType.PP16) {
				// PP16 takes each byte as two nibbles, low nibble first: 0x1B adds
				// nibbleDurations[0xB]=88 then nibbleDurations[0x1]=72, 160 in total.
				for (int j = 0; j < 2; j++) {
					int nibble = currentByte & 0x0F;
					totalTime += nibbleDurations[nibble];
					// Masking with 0xFF before the unsigned shift stops a negative byte from
					// shifting ones back into the low bits.
					currentByte = (byte) ((0xFF & currentByte) >>> 4);
				}
			} else {
				// Other modulations take each byte as four dibits, low pair first: 0x1B gives 3,
				// 2, 1, 0 and adds 223+162+284+101 = 770.
				for (int j = 0; j < 4; j++) {
					int dibit = currentByte & 0x03;
					totalTime += dibitDurations[dibit];
					currentByte = (byte) ((0xFF & currentByte) >>> 2);
				}
			}
		}
		transmissionTime = totalTime;
		return totalTime;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * 
	 * Function returns whether an exception has occurred.
	 * 
	 * @return boolean type argument.
	 */
	public boolean hasExceptionOccurred() {

		try {
			// Byte 6 of the reply is non-zero when the basestation reports an exception; a null or
			// too-short reply throws, which is logged and counted as an exception.
			return responseBytes[6] != 0;
		} catch (Exception e) {
			logger.error("E36301 : Exception occured while checking byte in hasexceptionoccured method", e);
			return true;
		}
	}

	public void setResponse(byte[] response) throws InvalidFrameStateException {
		this.responseBytes = response;
		// Parses immediately, so the request data must already be present for getCommandByte.
		this.response = parseResponse(responseBytes);
	}

	/**
	 * Describes the frame followed by its bytes in hex.
	 *
	 * @return String
	 */
	@Override
	public String toString() {
		// Hex bytes are not zero-padded and each ends with a colon: {0x02, 0x1F} gives "2:1f:".
		return BasestationFrameSpecification.describeFrame(data) + "--" + toHex(getData());
	}

	private boolean hasExtendedHeader() {

		// A 2 at index 1 marks the extended header, which shifts the command byte and the request
		// payload one position right.
		return data[1] == 2;
	}

	public boolean hasErrorFlag() {
		// Only a parsed reply carrying a PL response with a payload is scanned for NACK bits;
		// anything else counts as no error.
		if (response == null) {
			return false;
		}

		PLResponse plResponse = response.getPlResponse();
		if (plResponse == null || plResponse.getPayload() == null) {
			return false;
		}

		return hasNackFlag();
	}

	private boolean hasNackFlag() {
		byte[] responseBytes;
		try {
			responseBytes = getResponse();
			byte errorBits = 0x00;

			// Bytes 7 and 8 of the reply hold the length of the area to scan, read as an unsigned
			// 16-bit value.
			int responseLength = ByteCharConvUtil.unsignedShortToInt(ByteCharConvUtil.copyOf(responseBytes, 7, 2));

			// Tests the top bit of every second byte from index 9; with a length of 4 it checks
			// bytes 9 and 11 and returns true at the first one set.
			for (int i = 9; i < 9 + responseLength; i = i + 2) {
				errorBits |= (responseBytes[i] & (byte) 0x80);
				if (errorBits != 0) {
					return true;
				}
			}
		} catch (InvalidFrameStateException e) {
			// A missing reply is logged and treated as having no NACK.
			logger.error("E36366 : InvalidFrameStateException, " + e.getMessage(), e);

		}

		return false;
	}

	private static String toHex(byte[] data) {
		StringBuilder hexString = new StringBuilder();

		for (byte b : data) {
			hexString.append(Integer.toHexString(b & 0xFF)).append(":");
		}

		return hexString.toString();
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	private byte getCommandByte() {
		// The command is at index 4, or at index 5 when the header is extended.
		if (hasExtendedHeader()) {
			return data[5];
		} else {
			return data[4];
		}
	}

	// generate BasestationResponseIR using request_data and response
	public BasestationResponseIR parseResponse(byte[] response_data) {
		BasestationResponseIR bsResponse = null;
		byte cmd = getCommandByte();
		int extendedPayload = hasExtendedHeader() ? 1 : 0;

		// Command 0x01 pairs the request payload (from index 11, or 12 if extended, up to the last
		// 2 bytes) with the reply payload (from index 9 up to the last 2 bytes); a 20-byte request
		// without the extended header gives a 7-byte payload.
		if (cmd == (byte) 0x01) {
			bsResponse = new BasestationResponseIR(response_data[6], response_data);

			byte[] requestPayload = new byte[data.length - (13 + extendedPayload)];
			System.arraycopy(data, 11 + extendedPayload, requestPayload, 0, data.length - (13 + extendedPayload));

			byte[] responsePayload = new byte[response_data.length - 11];
			System.arraycopy(response_data, 9, responsePayload, 0, response_data.length - 11);

			bsResponse.setPlResponse(new PLResponseSpecification().createResponse(requestPayload, responsePayload));
		}
		// 0x05 and 0x06 are also listed in isAckType, but this branch is tested first and the
		// else-if keeps them as transceiver responses.
		if (isTransceiverType(cmd)) {
			bsResponse = new BasestationResponseIR(response_data[6], data[6], response_data);

			byte[] payload = new byte[data.length - 11];
			// The transceiver payload starts at index 8, and byte 8 is also passed on its own as
			// the total byte count.
			byte totalBytes = data[8];
			System.arraycopy(data, 8, payload, 0, data.length - 11);

			// Replies shorter than 11 bytes leave the transceiver response unset, but the
			// BasestationResponseIR is still returned.
			if (response_data.length >= 11) {
				byte[] respData = new byte[response_data.length - 11];
				System.arraycopy(response_data, 9, respData, 0, response_data.length - 11); // read response
																							// byte into a
																							// byte[]

				TransceiverResponseSpecifications trRespSpec = new TransceiverResponseSpecifications();
				bsResponse.setTransceiverResponse(trRespSpec.parse(totalBytes, payload, respData));
			}
		} else if (isAckType(cmd)) {
			// Only command 0x04 passes request byte 8 along with the reply's status byte.
			if (cmd == (byte) 0x04) {
				bsResponse = new BasestationResponseIR(response_data[6], data[8], response_data);
			} else {
				bsResponse = new BasestationResponseIR(response_data[6], response_data);
			}
		}
		// Null for any command byte that matches no branch.
		return bsResponse;
	}

	private boolean isAckType(int cmd) {
		// cmd is a sign-extended byte, so command bytes of 0x80 and above never match.
		return (cmd == 0x03 || cmd == 0x04 || cmd == 0x07 || cmd == 0x08 || cmd == 0x09 || cmd == 0x0A || cmd == 0x0C
				|| cmd == 0x0D || cmd == 0x02 || cmd == 0x05 || cmd == 0x06 || cmd == 0X10 || cmd == 0x20 || cmd == 0x21
				|| cmd == 0x22);
	}

	private boolean isTransceiverType(int cmd) {
		return (cmd == 0x0E | cmd == 0x0F | cmd == 0x11 | cmd == 0x05 | cmd == 0x06);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Frame)) {
			return false;
		}
		Frame other = (Frame) obj;
		// Lengths must match exactly, but the loop ignores the last two bytes, so frames that
		// differ only there compare equal.
		if (data.length != other.data.length) {
			return false;
		}
		for (int i = 0; i < data.length - 2; i++) {
			if (data[i] != other.data[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * Builds the diagnostics information for this frame.
	 * 
	 * @return DiagnosticsInfoFrame type argument.
	 */

	public DiagnosticsInfoFrame toDiagnosticsInfo() {

		try {
			// A null request makes request.getId() throw, which the catch below handles.
			return new DiagnosticsInfoFrame(System.identityHashCode(this), request.getId(), id,
					response != null ? response.toString() : "", transmitTime, state, ackRequested);
		} catch (RuntimeException re) {
			// Any runtime failure while gathering the fields gives a diagnostics entry holding the
			// full stack trace instead.
			return (new DiagnosticsInfoFrame(ExceptionUtils.getFullStackTrace(re)));
		}
	}

	public PLFTRequest getRequest() {
		return request;
	}

	public void setRequest(PLFTRequest request) {
		this.request = request;
	}

	public int getId() {
		return id;
	}

	public long getTransmitTime() {
		return transmitTime;
	}

	public void setButtonCode(byte buttonCode) {
		this.buttonCode = buttonCode;
	}

	public void setTransmitTime(long transmitTime) {
		this.transmitTime = transmitTime;
	}

	public boolean getFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public long getTransmissionTime() {
		return transmissionTime;
	}

	public FrameState getState() {
		return state;
	}

	public void setState(FrameState state) {
		this.state = state;
	}

	public boolean getAckRequested() {
		return ackRequested;
	}

	public void setAckRequested(boolean ackRequested) {
		this.ackRequested = ackRequested;
	}

	public FrameType getType() {
		return type;
	}

	public void setType(FrameType type) {
		this.type = type;
	}

	public int getSlot() {
		return slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}
}
