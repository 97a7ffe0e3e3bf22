/*
 * Reads a pick-list data file line by line and turns each line into either a pick-list entry or a
 * syntax-error entry tied to the given command. It saves all of them in one call to the
 * back-office service. While it runs, it publishes the file name, size, start time and a running
 * byte count to the server status service. A finally block clears the in-progress flag whatever
 * the outcome. Unreadable files, read failures and files with no lines end in a PfiException with
 * a matching error code.
 */
package se.tortevio.esl.backoffice.picklist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.backoffice.pfi.PfiErrorCode;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListEntry;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListError;

@Service("PickListDataFileParser")
public class PickListDataFileParserImpl implements PickListDataFileParser {

	private static final Logger log = LogManager.getLogger(PickListDataFileParserImpl.class);

	@Autowired
	private PfiConfigurationService pfiConfigurationService;

	@Autowired
	private ServerStatusServiceInternal serverStatusService;

	@Autowired
	private DateTimeService dateTimeService;

	@Autowired
	private BackOfficeServiceInternal backOfficeService;

	public PickListDataFileParserImpl() {
	}

	@Override
	public void parseFile(String fullFileName, String sourceDescription, String sourceType, BackOfficeCommand command)
			throws PfiException {
		File file = new File(fullFileName);

		// Missing paths, directories and unreadable files are rejected before any status value is
		// set, so a failed open leaves the status untouched.
		if (!file.isFile() || !file.canRead()) {
			throw new PfiException(PfiErrorCode.UNABLE_TO_OPEN_DATA_FILE, "Unable to open file: " + fullFileName);
		}

		long length = file.length();
		serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_NAME,
				file.toPath().getFileName().toString());
		serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_SIZE, length);
		serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS, true);
		serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROCESS_START_TIME,
				dateTimeService.getCurrentTimeMillis());

		// BOMInputStream strips a leading UTF-8 or UTF-16 byte order mark, so the reader never
		// sees it as text; the raw stream is also handed to the configuration service when it
		// chooses the charset.
		try (FileInputStream in = new FileInputStream(file);
				BOMInputStream bomIn = new BOMInputStream(in, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE,
						ByteOrderMark.UTF_16LE);) {

			List<BackOfficeCommandEntry> commands = new ArrayList<>();

			Charset charset = pfiConfigurationService.getCharset(bomIn, in);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(bomIn, charset))) {
				String line;
				long readBytes = 0;
				while ((line = br.readLine()) != null) {

					// Progress is an estimate: each line adds its encoded length plus two for the
					// terminator, so "A,B,C,D" in UTF-8 adds 9, and after the loop the value is
					// set to the exact file length.
					readBytes += line.getBytes(charset).length + 2; // +2 for CR LF 0x0A/0x0D

					serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROGRESS,
							readBytes);

					StrTokenizer tokenizer = StrTokenizer.getCSVInstance(line.trim());

					BackOfficeCommandEntry entry;
					// Lines with fewer than four CSV fields become syntax-error entries, including
					// blank lines, which trim to nothing; tokens past the fourth are ignored.
					if (tokenizer.size() < 4) {
						entry = new BackOfficePickListError(sourceDescription, ResultCode.ERROR_SYNTAX_ERROR);
					} else {
						String[] tokens = tokenizer.getTokenArray();
						entry = new BackOfficePickListEntry(tokens[0], tokens[1], tokens[2], tokens[3],
								sourceDescription, sourceType);
					}
					entry.setBackOfficeCommand(command);
					commands.add(entry);

				}
				serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROGRESS, length);
				// A file with no lines saves nothing and raises EMPTY_DATAFILE; this PfiException
				// is not an IOException, so it passes the catch below unchanged.
				if (!commands.isEmpty()) {
					backOfficeService.save(commands);
				}

				if (commands.isEmpty()) {
					throw new PfiException(PfiErrorCode.EMPTY_DATAFILE, "Empty datafile: " + fullFileName);
				}

			}
		} catch (IOException e) {
			log.error("L90200 : Exception when reading PFI file.", e);
			throw new PfiException(PfiErrorCode.UNABLE_TO_OPEN_DATA_FILE, "Unable to read file: " + fullFileName);
		} finally {
			serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS, false);
		}
	}
}
