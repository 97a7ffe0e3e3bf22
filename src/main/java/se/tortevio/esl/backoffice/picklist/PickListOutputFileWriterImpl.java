/*
 * Writes a pick list to its output file as one CSV row per item: the order number, the requested
 * item id, then every actual item id picked for it.
 */
package se.tortevio.esl.backoffice.picklist;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;

@Service("PickListOutputFileWriter")
public class PickListOutputFileWriterImpl implements PickListOutputFileWriter {

	private static final Logger log = LogManager.getLogger(PickListOutputFileWriterImpl.class);

	@Override
	public void writeFile(PickList pickList) {

		// FileOutputStream replaces any existing file of that name, and the writer uses the
		// platform default charset.
		try (FileOutputStream out = new FileOutputStream(pickList.getOutputFileName());
				OutputStreamWriter writer = new OutputStreamWriter(out);) {

			for (PickListItem item : pickList.getItems()) {

				// Each field is CSV-escaped, so order 1001, item A and actual ids A and A2 give
				// the row 1001,A,A,A2, while an item with no actual ids gives 1001,A.
				StringEscapeUtils.escapeCsv(writer, item.getPickList().getOrderNumber());
				writer.write(",");
				StringEscapeUtils.escapeCsv(writer, item.getItemId());

				// items that were skipped or unpicked have no actual item ids
				if (item.getActualItemIds() != null) {
					for (String actualItemId : item.getActualItemIds()) {
						writer.write(",");
						StringEscapeUtils.escapeCsv(writer, actualItemId);
					}
				}
				// Rows end with the platform line separator, not a fixed CRLF.
				writer.write(System.lineSeparator());
			}

			log.debug("L44280 : Pick list output file {} written.", pickList.getOutputFileName());
		} catch (Exception e) {
			// Failures are logged and rethrown unchecked, so callers see them.
			log.error("L44278 : Failed to write pick list output file: " + pickList.getOutputFileName(), e);
			throw new RuntimeException("Failed to write pick list output file: " + pickList.getOutputFileName(), e);

		}
	}

}
