/*
 * Writes the rows of a PFI result file, one row per command entry or per error, each made of a
 * sign, an item field or padding, and an error code, ended by CRLF. The superclass drives the
 * writing and calls these writeRow overrides. writeResultFile only delegates to it. The sign comes
 * from the entry itself when the entry is PfiResultFileCompatible and is fixed for plain item
 * updates. Any other entry type raises a PfiException.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import se.tortevio.esl.backoffice.ResultFileWriter;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

@Component("PfiResultFileWriter")
public class PfiResultFileWriter extends ResultFileWriter {

    private static final Logger log = LogManager.getLogger(PfiResultFileWriter.class);

    @Override
    public void writeResultFile(String messageFileName, PfiErrorCode errorCode) {
        super.writeResultFile(messageFileName, errorCode);
    }

    @Override
    protected void writeRow(BackOfficeCommandEntry commandEntry, Writer writer) throws IOException, PfiException {
        // getSign and getItemId run before the try block, so a PfiException from getSign reaches
        // the caller. Only RuntimeExceptions from the writes are turned into a SERVER ERROR
        // marker. Fields already written stay in the row, so the marker follows them.
        String sign = getSign(commandEntry);
        String itemId = getItemId(commandEntry);

        try {
            writer.write(sign);
            writer.write(itemId);
            writer.write(PfiErrorCode.resolve(commandEntry.getResultCode()).getErrorCode());
        } catch (RuntimeException e) {
            log.error("L44477 : Failed to write result file row.", e);
            writer.write("SERVER ERROR");
        }

        // This is written outside the try, so every row that gets this far ends with CRLF, even
        // after the error marker.
        writer.write("\r\n");
    }

    private String getSign(BackOfficeCommandEntry commandEntry) throws PfiException {
        String sign;
        if (commandEntry instanceof PfiResultFileCompatible) {
            String rawSign = ((PfiResultFileCompatible)commandEntry).getSign();
            // Pads on the left to four characters, so a sign "12" becomes "  12". A longer sign is
            // left as it is.
            sign = StringUtils.leftPad(rawSign, 4, ' ');
        } else if (commandEntry instanceof BackOfficeItemUpdate) {
            sign = "0001";
        } else {
            log.error("L52629 : Unsupported command entry: " + commandEntry.getClass().getSimpleName());
            throw new PfiException(PfiErrorCode.UNKNOWN_ERROR, "Unknown command entry.");
        }
        return sign;
    }

    @Override
    protected void writeRow(BackOfficeCommand command, ErrorRow row, Writer writer) throws IOException, PfiException {
        // The sign of an error row is taken from the command's first entry, fetched as a
        // one-element page. If the command has no entries, next() throws NoSuchElementException.
        writer.write(getSign(backOfficeCommandEntryService.getByBackOfficeCommand(command, new PageRequest(0, 1)).iterator().next()));
        // Nineteen spaces stand in the place where entry rows carry the item id.
        writer.write(StringUtils.rightPad("", 19, ' '));
        writer.write(row.errorCode.getErrorCode());
        writer.write("\r\n");
    }
}
