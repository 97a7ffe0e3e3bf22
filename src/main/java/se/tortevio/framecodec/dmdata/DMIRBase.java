/*
 * Base for DM frames identified by their first byte. The decoding constructor checks that a
 * provider's bytes start with the expected command code and are long enough. The static encode
 * builds a zeroed frame of the command's own length or a padded length, with the code in byte 0.
 * Lombok adds the one-argument constructor and getCommand that subclasses use when building a
 * frame from values.
 */
package se.tortevio.framecodec.dmdata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRSource;
import se.tortevio.framecodec.PaddedLengthProvider;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public abstract class DMIRBase extends IRBytesProvider implements IRSource<DMIRCommand> {

    private final DMIRCommand command;

    public DMIRBase(IRBytesProvider parser, DMIRCommand stdCmdName) {
        byte[] data = parser.encode(null);
        if (data == null)
            throw new IllegalArgumentException("Unable to parse command, ir data null.");

        if (data.length < 1)
            throw new IllegalArgumentException(
                    "Unable to parse command, ir data length smaller than command requirements. Expected <"
                            + stdCmdName.getLength() + ">, actual <"
                            + data.length + ">.");
        // Only byte 0 is read here; subclasses read their payload from the provider again after
        // this constructor returns.
        command = DMIRCommand.fromCode(data[0]);

        if (command != stdCmdName) {
            throw new IllegalArgumentException("Wrong parser used, trying to use "+ stdCmdName + "parser for data for: "
                    + command);
        }

        if (data.length < getCommand().getLength())
            throw new IllegalArgumentException(
                    "Unable to parse command, ir data length smaller than command requirements. Expected <"
                            + getCommand().getLength() + ">, actual <"
                            + data.length + ">.");

    }

    public static byte[] encode(DMIRCommand command, Boolean block,
                                PaddedLengthProvider lengthProvider) {
        // A null block means no padding. With padding, the length provider must give at least the
        // command length; for example, command length 3 and padded length 8 give an 8-byte array
        // with only byte 0 set.
        if(block == null)block=false;
        if  ((block && lengthProvider.getPaddedLength() < command.getLength()))
            throw new IllegalArgumentException("Illegal argument combination, you have requested a padded frame, where the " +
                    "frame size is less than the command data size.");

        byte[] data = new byte[block ? (int)lengthProvider.getPaddedLength() : command.getLength()];

        data[0] =  command.getCode();
        return data;
    }
}
