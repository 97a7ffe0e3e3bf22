package se.tortevio.pricerlabel.cmd;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.pricerlabel.PricerLabel;

/**
 * Any command which does not update the display
 */
public abstract class NonDisplayCommand extends AbstractCommand {

    /**
     * Adds no behaviour; label and services go straight to AbstractCommand.
     */
    protected NonDisplayCommand(PricerLabel label, CommonServices services) {
        super(label, services);
    }

}
