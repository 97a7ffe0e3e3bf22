package se.tortevio.pricerlabel.cmd;

import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.exception.ESLFailStateException;

/**
 * Both steps do nothing by default, so a command overrides only the step it needs.
 */
public interface CommandSetup {

    /**
     * Add potential command data to the request based on label information
     * 
     * @param request - the request to combine with any command data
     */
    default void initialize(PLRequest request) throws ESLFailStateException {
        // Left blank
    }

    /**
     * Prepare the request to be executed.
     * 
     * @param request - the request to prepare for execution
     */
    default void prepare(PLRequest request) {
        // Left blank
    }

}
