/*
 * Turns basestation log frames into readable text. A frame is a log frame when byte 1 is 0x40.
 * Byte 4 holds the info type (1 Information, 2 Error, 3 Warning), and byte 6 holds the logger
 * code, which is looked up in a static table. describe joins an optional mismatch marker, the info
 * type name and the code's description.
 */
package se.tortevio.infrastructure.basestation.ir;

import java.util.HashMap;

public class LogResponseSpecification {
	/**
	 * Filled once in the static block below and only read afterwards; the keys are logger codes
	 * 0x01, 0x14-0x23 and 0x28-0x4A, so any other code gets the fallback text.
	 */
	static HashMap<Integer, String> messages = new HashMap<Integer, String>();
	static {
		messages.put(0x01, "TRXD application up and running.");
		messages.put(0x14, "Requests and response in TRXD is out of balance.");
		messages.put(0x15, "A none existing FEL module was specified in felSetup.");
		messages.put(0x16, "This logger warning is not used ?");
		messages.put(0x17, "Simulated response FIFO overflowed in fifoSimHandler.");
		messages.put(0x18, "Request fifo overflowed and request is ignored in fifoLogFifoCmd.");
		messages.put(0x19, "Simulated response fifo was corrupt in fifoSimHandler.");
		messages.put(0x1A, "An undefined event was specified in rxdhSetEvHandler.");
		messages.put(0x1B, "This logger warning is not used ?");
		messages.put(0x1C, "Too many RIM bytes was received on the FEL. (More than max number of RIM bytes)");
		messages.put(0x1D, "You have an old TRXD SW version if this error occur!!");
		messages.put(0x1E, "An unknown state was detected in rxdhAsyncRxRsp.");
		messages
				.put(0x1F,
						"I2C communication failed while reading temperature from temperature sensor in TSensInit or TSensRead.");
		messages
				.put(0x20,
						"I2C communication failed while reading from, or writing to E2PROM in e2promHandler, e2promRead, e2promWrite or monitorInit.");
		messages.put(0x21, "This logger warning is not used ?");
		messages.put(0x22, "Send continuous time-out timer did not start in txdhTrIrPl.");
		messages.put(0x23, "Send continuous time-out timer did not stop in txdhTrIrPl.");
		messages.put(0x28, "This logger error is not used ?");
		messages.put(0x29, "A log message with too much data was received to the logger in loggerWrite.");
		messages.put(0x2A, "An illegal external IRQ interrupt was specified in irqSetExtLevel.");
		messages.put(0x2B, "An illegal state occurred in reqhCmdInterpreter.");
		messages.put(0x2C, "Request block's pre- or post-header were corrupt in reqhCmdInterpreter.");
		messages.put(0x2D, "More requests in the TRXD than allowed. Error occurred in rsphAddResponse.");
		messages
				.put(0x2E,
						"A free slot for the response data was not found even though it should exist one. Error occurred in rsphAddResponse.");
		messages
				.put(0x2F,
						"Internal sequence number fault in TRXD. Response sequence number do not match any request sequence number in rsphHandler.");
		messages
				.put(0x30, "Request handler did not confirm that it noticed that a response had been returned. Error occured in rsphHandler");
		messages.put(0x31, "A command could not be handled by the local command handler. Error in function lcmdhCommandPipe.");
		messages.put(0x32, "A command could not be processed by transmit device handler in txdhCommandPipe.");
		messages.put(0x33, "An illegal frame type was discovered in txdhTransmitFrame or txdhAsyncTxEnd.");
		messages.put(0x34, "UART write error was detected in txdhTransmitFrame");
		messages.put(0x35, "Overrun of RIM byte reception. A RIM byte reception was initiated before last one was finished.");
		messages.put(0x36, "An undefined state occurred in txdhTransmitNotify.");
		messages.put(0x37, "An unhandled event occurred in txdhTransmitNotify.");
		messages.put(0x38, "An undefined state occurred in txdhAsyncTxNotify.");
		messages.put(0x39, "An unhandled event occurred in txdhAsyncTxNotify.");
		messages.put(0x3A, "This logger error is not used ?");
		messages.put(0x3B, "An undefined state occurred in txdhPpmTxNotify.");
		messages.put(0x3C, "An unhandled event occurred in txdhPpmTxNotify.");
		messages.put(0x3D, "A transmit request to the PPM transmitter occured with a non PPM frame");
		messages.put(0x3E, "A transmit request to the asynchronous transmitter occurred with a non asyncron frame.");
		messages.put(0x3F, "Internal buffer already full, in txdhBuildSetTrxAddrFrame, when a new frame shall be built.");
		messages.put(0x40, "Frame was not sent when calling txdhTransmitFrame.");
		messages.put(0x41, "PPM frame not sent when calling ppmDev.transmit in txdhPpmTxNotify.");
		messages.put(0x42, "Overrun of RIM processing. Reception of RIM bytes is notified before processing is finished.");
		messages.put(0x43, "An error occurred in RIM byte reception. ");
		messages.put(0x44, "An error did occur while receiving asyncron data on the FEL. The error occurred in rxdhAsyncRxRsp");
		messages.put(0x45, "Estimated address for RIM byte is in the wrong interval.");
		messages.put(0x46, "An error occurred while writing to ppmDev.SetFrame in txdhTransmitFrame.");
		messages.put(0x47, "There are to many response bytes added to the response in rsphAddResponse.");
		messages.put(0x48, "This logger error is not used ?");
		messages.put(0x49, "This logger error is not used ?");
		messages.put(0x4A, "No fit between estimated address and address bits, or RIM byte position already used.");
	}

	/**
	 * Reads only index 1, so the frame needs at least two bytes.
	 */
	public static boolean isLogFrame(byte[] frame) {
		return frame[1] == 0x40;
	}

	public static String describe(byte[] frame) {
		// frame[6] is signed, so codes of 0x80 and above become negative keys and never match.
		String desc = messages.get((int) frame[6]);
		if (desc == null) {
			desc = "Undefined Log Description";
		}
		// The marker is joined without a space: info type 3 with code 0x30 gives
		// "[INFOTYPE,LOGGERCODE MISMATCH]Warning : " and the 0x30 text, while type 2 with code
		// 0x34 gives "Error : UART write error was detected in txdhTransmitFrame".
		return checkInfoTypeMismatch(frame) + infoTypeName(frame) + " : " + desc;
	}

	private static String checkInfoTypeMismatch(byte[] frame) {
		boolean noMatch = false;
		boolean noMatchW = false;
		boolean noMatchE = false;

		// Check if Infotype match Logcode
		if (frame[4] == 0x01) {
			if (frame[6] != 0x01) {
				noMatch = true;
			}
		}
		if (frame[4] == 0x02) {
			if (frame[6] < 0x28) {
				noMatchE = true;
			}
		}
		if (frame[4] == 0x03) {
			if (frame[6] < 0x14 || frame[6] > 0x27) {
				noMatchW = true;
			}
		}

		if (noMatch || noMatchW || noMatchE) {
			return "[INFOTYPE,LOGGERCODE MISMATCH]";
		} else {
			return "";
		}
	}

	private static String infoTypeName(byte[] frame) {
		// Any other info type byte, including 0, is named as undefined.
		switch (frame[4]) {
		case 0x01:
			return "Information";
		case 0x02:
			return "Error";
		case 0x03:
			return "Warning";
		default:
			return "Undefined Info Type";
		}
	}
}
