/*
 * Writes debug log lines in a fixed, code-prefixed format for an automated test system. One line
 * is written when a label request produces a command, and one when a frame-transmission response
 * does. Each argument is passed as a log4j Supplier, so barcode, type, command class name and flag
 * string are only computed when debug logging is enabled.
 */
package se.tortevio.pricerlabel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.cmd.Command;

/**
 * Helper class for dumping information that is required by the automated test system.
 */
public class AutoTestLogHelper {

    private static final Logger logger = LogManager.getLogger(AutoTestLogHelper.class);

    public static void logRequest(PLRequest request, Command command, CommandState cmdState) {
        logger.debug("A18544 : {} Request received, Type: {}, generated command {}, cmd returned status: {}",
                request::getBarcode,
                request::getRequestType,
                () -> command.getClass().getSimpleName(),
                () -> cmdState);
    }

    public static void logResponse(PLFTResponse response, Command command, CommandState cmdState) {
        // The barcode is read through the response's own request, so getPlftRequest() must return
        // non-null once debug is enabled.
        logger.debug("A18545 : {} Response received, Type: {}, generated command {}, cmd returned status: {}, state [RFT]: [{}]",
                () -> response.getPlftRequest().getBarcode(),
                () -> response.getRequestType().name(),
                () -> command.getClass().getSimpleName(),
                () -> cmdState,
                response::toFlagString);
    }

}
