/*
 * Represents bytes that could not be parsed as a DM command; it keeps nothing from the provider
 * and reports a null command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRSource;

/**
 * With no fields, the generated equals treats any two instances as equal.
 */
@EqualsAndHashCode
public class DMIRSourceUnknown implements IRSource<DMIRCommand> {

    public DMIRSourceUnknown(final IRBytesProvider irBytesProvider) {}

    @Override
    public DMIRCommand getCommand() {
        return null;
    }

    @Override
    public String toString() {
        return "The data provided can not be parsed as a DM IR Command.";
    }
}
