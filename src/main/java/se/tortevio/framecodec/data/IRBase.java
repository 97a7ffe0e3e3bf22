/*
 * Turns a byte frame from a provider into a command plus address, value, status, mode and
 * parameter fields, and throws unless the command code, the length and the trailing CRC all check
 * out. The first constructor sets the same fields directly instead. The decoding path reads the
 * code first, because the required total length comes from the command, and only then reads the
 * fixed fields and checks the CRC.
 */
package se.tortevio.framecodec.data;

import java.util.Arrays;

import se.tortevio.framecodec.CRCCalculator;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRCommand;
import se.tortevio.framecodec.IRSource;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

/**
 * byte 1: address byte
 * byte 2,3,4,5: value int
 * byte 5 (low 6 bits): command code
 * byte 6: status byte
 * byte 7: mode byte
 * byte 8,9: param short
 * last 2 bytes: CRC
 */

public abstract class IRBase extends IRBytesProvider implements IRSource<IRCommand> {

	private final IRCommand command;
	private final byte address;
	private final int value;
	private final byte status;
	private final byte mode;
	private final short parameter;

	public IRBase(IRCommand irCmd, byte address, int value, byte stat, byte mode, short param, short checkSum) {
		this.command = irCmd;
		this.address = address;
		this.value = value;
		this.status = stat;
		this.mode = mode;
		this.parameter = param;
	}

	/**
	 * The order of checks matters: the short-length check guards the read of index 5, and the
	 * command must match before its total length is used.
	 */
	public IRBase(IRBytesProvider parser, IRCommand stdCmdName) {
		byte[] data = parser.encode(null);
		if (data == null)
			throw new IllegalArgumentException("Unable to parse command, ir data null.");

		if (data.length < 6)
		    throw new IllegalArgumentException(
		            "Unable to parse command, ir data length smaller than command requirements. Expected <"
		            + stdCmdName.getTotalLength() + ">, actual <"
		            + data.length + ">.");
		// The code is the low six bits of index 5, which is also the last byte of the value field,
		// so 0xC5 there gives code 0x05 while the whole byte still goes into value.
		command = IRCommand.fromCode((byte) (0x3F & data[5])); // 00111111

		if (command != stdCmdName) {
			throw new IllegalArgumentException("Wrong parser used, trying to use "+ stdCmdName + "parser for data for: "
					+ command);
		}

		if (data.length < getCommand().getTotalLength())
			throw new IllegalArgumentException(
					"Unable to parse command, ir data length smaller than command requirements. Expected <"
							+ getCommand().getTotalLength() + ">, actual <"
							+ data.length + ">.");

		this.address = data[1];
		this.value = Utils.bytesToInt(Arrays.copyOfRange(data, 2, 6), true);
		this.status = data[6];
		this.mode = data[7];
		this.parameter = Utils.bytesToShort(Arrays.copyOfRange(data, 8, 10),
				true);
		// The CRC is computed over every byte but the last two and compared with those two, so a
		// 16-byte frame checks bytes 0 to 13 against 14 and 15; bytes past the command's total
		// length are included too.
		short dataCRC = Utils.bytesToShort(
				Arrays.copyOfRange(data, data.length - 2, data.length), true);
		short calculatedCRC = Utils.bytesToShort(CRCCalculator
				.computeCrcBytes(data, data.length - 2), true);

		if (dataCRC != calculatedCRC)
			throw new IllegalArgumentException(
					"Illegal IR data, the CRC in the ir data <"
							+ dataCRC
							+ "> does not match what can be calculated <"
							+ calculatedCRC + ">");

	}

	public IRCommand getCommand2() {
		return command;
	}

	public static byte[] encode(IRCommand command, Boolean block,
			PaddedLengthProvider lengthProvider) {
		return null;
	}

	@Override
	public String toString() {
		return "IRBase [irCmd=" + command + "]";
	}

}
