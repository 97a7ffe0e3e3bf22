package se.tortevio.esl.backoffice.picklist;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import se.tortevio.esl.backoffice.ResultFileWriter;
import se.tortevio.esl.backoffice.pfi.PfiErrorCode;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListEntry;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListError;

/**
 * Result rows are "orderNumber,itemId,errorCode" terminated by CRLF.
 */
@Component("PickListResultFileWriter")
public class PickListResultFileWriterImpl extends ResultFileWriter implements PickListResultFileWriter {

	private static final Logger log = LogManager.getLogger(PickListResultFileWriterImpl.class);

	@Override
	protected void writeRow(BackOfficeCommandEntry backOfficeCommandEntry, Writer writer)
			throws IOException, PfiException {

		String itemId = getItemId(backOfficeCommandEntry);

		writer.write(getOrderNumber(backOfficeCommandEntry));
		writer.write(',');
		// A pick-list error row of a line too short to name its item leaves the column empty.
		writer.write(StringUtils.defaultString(itemId));
		writer.write(',');
		// The entry's result code is mapped through PfiErrorCode.resolve to the code written in
		// the third column.
		writer.write(PfiErrorCode.resolve(backOfficeCommandEntry.getResultCode()).getErrorCode());
		writer.write("\r\n");
	}

	@Override
	protected void writeRow(BackOfficeCommand backOfficeCommand, ErrorRow errorRow, Writer writer)
			throws IOException, PfiException {
		// Command-level error rows borrow the order number from the command's first entry. A
		// command with no entries leaves the order number column empty.
		Iterator<? extends BackOfficeCommandEntry> entries = backOfficeCommandEntryService
				.getByBackOfficeCommand(backOfficeCommand, new PageRequest(0, 1)).iterator();

		String orderNumber = entries.hasNext() ? getOrderNumber(entries.next()) : "";

		writer.write(orderNumber);
		writer.write(',');
		// the item id column stays empty in error rows
		writer.write(',');
		writer.write(errorRow.errorCode.getErrorCode());
		writer.write("\r\n");

	}

	/**
	 * Pick-list entries and the error entries of rows that failed parsing carry the order number.
	 * Any other entry type aborts the row with UNKNOWN_ERROR.
	 */
	private String getOrderNumber(BackOfficeCommandEntry backOfficeCommandEntry) throws PfiException {

		if (backOfficeCommandEntry instanceof BackOfficePickListEntry) {
			BackOfficePickListEntry entry = (BackOfficePickListEntry) backOfficeCommandEntry;
			return entry.getOrderNumber();
		}
		if (backOfficeCommandEntry instanceof BackOfficePickListError) {
			return ((BackOfficePickListError) backOfficeCommandEntry).getOrderNumber();
		}

		log.error("L52721 : Unsupported command entry: " + backOfficeCommandEntry.getClass().getSimpleName());
		throw new PfiException(PfiErrorCode.UNKNOWN_ERROR, "Unknown command entry.");
	}

}
