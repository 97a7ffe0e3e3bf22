/*
 * Runs a low-priority worker that takes PFI message files from the queue one at a time, turns each
 * into a saved backoffice command and queues it on the backoffice service. parseFile reloads
 * configuration, picks a charset and collects the non-blank lines, and it always deletes the
 * message file. Exactly one line goes to parseCommandFile; any other count produces a syntax-error
 * result file. parseCommandFile splits the line on commas and routes it by field count: six fields
 * starting with PICKLIST go to the pick-list parser, and five fields go to createBackofficeUpdate,
 * which dispatches on the keyword. A PfiException anywhere in that path becomes a result file, and
 * nothing is queued.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PreDestroy;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.esl.backoffice.picklist.PickListDataFileParser;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiRefresh;

@Component("PfiCommandParserThread")
public class PfiCommandParserThread extends Thread {
	
	private static final Logger log = LogManager.getLogger(PfiCommandParserThread.class);
	
	@Autowired
	private PfiMessageFileService pfiMessageFileService;
	@Autowired
	private PfiConfigurationService pfiConfigurationService;
	@Autowired
	private BackOfficeServiceInternal backOfficeService;
	@Autowired
	private PfiDataFileParser pfiDataFileParser;
	@Autowired
	private PickListDataFileParser pickListDataFileParser;
	@Autowired
	private PfiResultFileWriter pfiResultFileWriter;
	
	/**
	 * Used only to check that the PICKLIST date field parses. The parsed value is thrown away and
	 * the date is passed on as text.
	 */
	private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Names the thread and sets its priority one step above the minimum.
	 */
	public PfiCommandParserThread() {
		super("PfiCommandParser");
		setPriority(Thread.MIN_PRIORITY + 1);
	}

	/**
	 * Worker thread takes message files out of the queue and parses them one at a time.
	 * It will create backoffice commands and queue them to the backOfficeService.
	 */
	@Override
	public void run() {
		// The loop ends only when InterruptedException escapes from takeNext. Any other exception
		// is logged and the worker moves on to the next file, so one bad message file does not
		// stop parsing.
		while(true) {
			try {
				parseFile(pfiMessageFileService.takeNext());
			} catch (InterruptedException e1) {
				break;
			} catch(Exception e) {
				log.error("L52680 : General PFI error.", e);
			}
		}
	}
	
	void parseFile(Path message) {
		log.info("L52619 : Parsing message file: " + message.toString());
		
		File file = message.toFile();
		// A missing path, an unreadable file or a directory is skipped. It is not deleted and no
		// result file is written.
		if (!file.canRead() || !file.isFile()) {
			return;
		}
		
		// Configuration is reloaded for every message, so changed system parameters take effect
		// from the next file on. These include the result file path, the data-file delete option
		// and the input encoding.
		pfiConfigurationService.loadConfiguration();
		
		try {
			// An interrupt that arrives during this half-second pause is caught and ignored, so
			// the file is still processed.
			Thread.sleep(500);
		} catch (InterruptedException e) {}
		final List<String> commands = new ArrayList<String>();
		
		try (FileInputStream fis = new FileInputStream(file);
			 BOMInputStream bomInputStream = new BOMInputStream(fis, false, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE);) {
			// getCharset reads ahead on the BOM stream and moves the underlying file channel, so
			// it must run before the reader is created.
			Charset charset = pfiConfigurationService.getCharset(bomInputStream,fis);
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bomInputStream, charset))) {
				String line = bufferedReader.readLine();
				while (line != null) {
					// Lines that are empty or only whitespace are dropped. A command followed by
					// blank lines still counts as one command.
					if (line.trim().length() > 0) {
						commands.add(line);
					}
					line = bufferedReader.readLine();
				}
			}
			// Zero lines or two non-blank lines both write SYNTAX_ERROR to the configured result
			// file path, and no command is created.
			if (commands.size() == 1) {
				parseCommandFile(message, commands.get(0));
			} else {
				pfiResultFileWriter.writeResultFile(pfiConfigurationService.getResultFilePath(), PfiErrorCode.SYNTAX_ERROR);
			}
		} catch (IOException e) {
			// An open or read failure is only logged. No result file is written, and the finally
			// block still deletes the message file.
			log.error("L52620 : Failed to open message file.", e);
		} finally {
			// The message file should not be read again, delete it
			file.delete();
		}
	}
	
	@PreDestroy
	public void preDestroy() throws IOException {
		// The interrupt makes takeNext throw InterruptedException, which ends the run loop.
		interrupt();
	}
	
	
	/**
	 * Parse the command file and takes proper action command in backoffice.
	 */
	private void parseCommandFile(Path message, String commandLine) {
		log.debug("L52621 : PFI command line: " + commandLine);
		
		String resultFile = pfiConfigurationService.getResultFilePath();
		// String.split drops trailing empty fields. For example, "UPDATE,s,x,f," yields four
		// elements, not five, so it falls to the syntax-error branch.
		final String[] elements = commandLine.split(",");
		BackOfficeCommand command = null;
		String dataFile = null;
		
		try {
			// The keyword is compared before trimming, so " PICKLIST" with six fields is a syntax
			// error. The fields are, in order, site, date, data file, command name and user.
			if (elements.length == 6 && "PICKLIST".equals(elements[0])) {
				String site = StringUtils.trim(elements[1]);
				String date = StringUtils.trim(elements[2]);
				dataFile = StringUtils.trim(elements[3]);
				String backOfficeCoomandName = StringUtils.trim(elements[4]);
				String user = StringUtils.trim(elements[5]);
				
				try {
					isoDateFormat.parse(date);
				} catch (ParseException e) {
					throw new PfiException(PfiErrorCode.INCORRECT_DATE_FORMAT, "Incorrect date format in " + message.toString());
				}
				
				// A data file that is missing or unreadable gives size 0, but the command is still
				// created and saved.
				long fileSize = 0;
				File file = new File(dataFile);
				if (file.exists() && file.canRead()) {
					fileSize = file.length();
				}
				
				command = new BackOfficeCommand(dataFile, "picklist:" + backOfficeCoomandName, user, message.toString(), fileSize, BackOfficeCommandSource.PFI);
				// The command is saved before the pick-list parser runs, and that parser receives
				// it.
				backOfficeService.save(command);
				pickListDataFileParser.parseFile(dataFile, site, date, command);
			} else if (elements.length == 5) {
					final String command1 = StringUtils.trim(elements[0]);
					final String site = StringUtils.trim(elements[1]);
					dataFile = StringUtils.trim(elements[3]);
					final String backOfficeCommandName = StringUtils.trim(elements[4]);
	
					command = createBackofficeUpdate(command1, site, dataFile, backOfficeCommandName, message);
			} else {
				pfiResultFileWriter.writeResultFile(resultFile, PfiErrorCode.SYNTAX_ERROR);
				return;
			}
		} catch (PfiException pfiException) {
			// Errors from date validation, keyword dispatch or data-file parsing end here with the
			// exception's own error code, and nothing is queued.
			pfiResultFileWriter.writeResultFile(StringUtils.trim(elements[4]), pfiException.getPfiErrorCode());
			return;
		}
		
		// Reached only after a PICKLIST or five-field command has been built without a
		// PfiException.
		backOfficeService.queueUpdate(command);
		
		// The data file is deleted only after the command is queued. On the error paths it is left
		// in place.
		if (pfiConfigurationService.deleteDataFileOption) {
			new File(dataFile).delete();
		}
	}

	
	/**
	 * This function takes an update command and forms a backoffice command.
	 * 
	 * @throws PfiException
	 */
	private BackOfficeCommand createBackofficeUpdate(String command1, String site, String dataFile, String backOfficeCommandName, Path message) throws PfiException {
		// Keywords match case-sensitively after trimming, so "update" raises UNKNOWN_PFI_MESSAGE.
		// REFRESH is the only keyword that does not parse the data file.
		switch (command1) {
			case "UPDATE":
				return createBackofficeCommand(site, dataFile, backOfficeCommandName, message, PfiCommandType.UPDATE);
			case "TARGETLINK":
				return createBackofficeCommand(site, dataFile, backOfficeCommandName, message, PfiCommandType.TARGETLINK);
			case "PRINT":
				return createBackofficeCommand(site, dataFile, backOfficeCommandName, message, PfiCommandType.PRINT);
			case "REFRESH":
				return createRefreshCommand(site, dataFile, backOfficeCommandName, message);
			case "SETGLOBAL":
				return createBackofficeCommand(site, dataFile, backOfficeCommandName, message, PfiCommandType.SETGLOBAL);
			case "DELETE":
				return createBackofficeCommand(site, dataFile, backOfficeCommandName, message, PfiCommandType.DELETE);
			case "ESLUPDATE":
				return createBackofficeCommand(site, dataFile, backOfficeCommandName, message, PfiCommandType.ESLUPDATE);
			case "LINKUPDATE":
				return createBackofficeCommand(site, dataFile, backOfficeCommandName, message, PfiCommandType.LINKUPDATE);	
			case "LED":
				return createBackofficeCommand(site, dataFile, backOfficeCommandName, message, PfiCommandType.LED);
			default:
				throw new PfiException(PfiErrorCode.UNKNOWN_PFI_MESSAGE, "Unknown PFI command " + command1);
		}
	}

	/**
	 * Create a backoffice update command.
	 * 
	 * @throws PfiException
	 */
	private BackOfficeCommand createBackofficeCommand(String site, String dataFile, String backOfficeCommandName, Path message, PfiCommandType commandType) throws PfiException {
		BackOfficeCommand pfiResultBackofficeCommand = getPfiResultBackofficeCommand(dataFile, backOfficeCommandName, message);
		// The instance returned by save replaces the unsaved one. That returned instance is what
		// the data-file parser fills and what gets queued.
		pfiResultBackofficeCommand = backOfficeService.save(pfiResultBackofficeCommand);
		pfiDataFileParser.parseFile(dataFile, site, pfiResultBackofficeCommand, commandType);
		return pfiResultBackofficeCommand;
	}

	/**
	 * Create a backoffice refresh command.
	 */
	private BackOfficeCommand createRefreshCommand(String site, String dataFile, String backOfficeCommandName, Path message) {
		BackOfficeCommand pfiResultBackofficeCommand = getPfiResultBackofficeCommand(dataFile, backOfficeCommandName, message);
		// The command holds a single refresh entry for the site. The data file is not read, though
		// its size is still recorded.
		pfiResultBackofficeCommand.setEntries(Arrays.asList(new BackOfficeCommandEntry[] { new BackOfficePfiRefresh(site) }));
		return backOfficeService.save(pfiResultBackofficeCommand);
	}

	/**
	 * Create a new backoffice update command from the PFI command.
	 */
	private BackOfficeCommand getPfiResultBackofficeCommand(String dataFile, String backOfficeCommandName, Path message) {
		final long fileSize;
		File file = new File(dataFile);
		if (file.exists() && file.canRead()) {
			fileSize = file.length();
		} else {
			fileSize = 0;
		}

		// The command name gets the prefix "pfi:". Unlike the PICKLIST constructor call, no user
		// is passed.
		return new BackOfficeCommand(dataFile, "pfi:" + backOfficeCommandName, message.toString(), fileSize, BackOfficeCommandSource.PFI);
	}
}
