/*
 * Parses one data file with the current configuration and reports the outcome. startParsing picks
 * the fixed- or variable-length record parser from the record format. It reads the file line by
 * line in a detected charset and hands each well-formed record to the ItemRequestProcessor under
 * one saved back office command. For each rejected line it stores a syntax-error entry on that
 * command. Along the way it publishes file size, progress and an in-progress flag to the server
 * status service, and the Controller uses the boolean result to file the data file and to decide
 * whether tracked item changes are saved.
 */
package se.tortevio.textfileadaptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiError;

/**
 * The DataFileParser parses the data file according to the format given,
 * uses the RecordParser to parse the data records, and sends the returned values
 * to the ItemRequestProcessor for further processing.
 *
 */
@Component("TextAdapterDataFileParser")
class DataFileParser {

        private static final Logger log = LogManager.getLogger(DataFileParser.class);

        @Autowired
        private VariableLengthRecordParser variableLengthRecordParser;
        @Autowired
        private FixedLengthRecordParser fixedLengthRecordParser;
        @Autowired
        private ItemRequestProcessor itemRequestProcessor;
        @Autowired
        private BackOfficeServiceInternal backOfficeService;
        @Autowired
        private ServerStatusServiceInternal serverStatusService;
        @Autowired
        private PfiConfigurationService pfiConfigurationService;

        /**
         * A separate history instance from the Controller's; here it only supplies the result
         * folder for the command's target path.
         */
        private ProcessedFileHistory processedFileHistory = new ProcessedFileHistory();

        boolean startParsing(File file) {
                // Read once per file, so a configuration switch during parsing does not affect
                // this file; the Controller selects the current configuration before it picks a
                // file.
                ConfigData configData = Configuration.getCurrentConfigData();

                // record format 1 is fixed length, 0 is variable length
                RecordParser parser;
                if (configData.getRecordFormat() == 1) {
                        parser = fixedLengthRecordParser;
                } else if (configData.getRecordFormat() == 0) {
                        parser = variableLengthRecordParser;
                } else {
                        // Any other record format fails the file before it is opened, so no status
                        // values and no back office command are written.
                        return false;
                }
                boolean isStatusOK = true;
                log.info("I50030 : Text Adapter start Parsing file "
                                + file.getName());
                // The BOM stream drops a leading UTF-8, UTF-16BE or UTF-16LE byte order mark so it
                // never reaches the first record; both streams go to the charset lookup, and
                // try-with-resources closes them even when parsing fails.
                try (FileInputStream fileInputStream = new FileInputStream(file);
                                BOMInputStream bomInputStream = new BOMInputStream(fileInputStream,
                                                ByteOrderMark.UTF_8,
                                                ByteOrderMark.UTF_16BE,
                                                ByteOrderMark.UTF_16LE);
                ) {
                        Charset charset = pfiConfigurationService.getCharset(bomInputStream, fileInputStream);
                        try (BufferedReader bufferedReader = new BufferedReader(
                                        new InputStreamReader(bomInputStream, charset))) {
                                // Start line is one-based: a value of 3 skips two lines so the
                                // third line is the first parsed, while 1 or less skips nothing.
                                int startLine = configData.getStartLineNumber();
                                // Skip the required number of lines at the beginning of the file
                                skipLines(bufferedReader, startLine - 1);
                                int row = 0;
                                String line = bufferedReader.readLine();
                                long currentFileLength = 0;
                                // Total length includes skipped lines and any BOM, so the running
                                // estimate below may not reach it; progress is set to the total
                                // explicitly after the loop.
                                long totalFileLength = file.length();
                                serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER,
                                                ServerStatusKey.DATAFILE_SIZE, totalFileLength);
                                serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER,
                                                ServerStatusKey.DATAFILE_IN_PROGRESS, true);
                                serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER,
                                                ServerStatusKey.DATAFILE_PROCESS_START_TIME, System.currentTimeMillis());
                                BackOfficeCommand backOfficeCommand = new BackOfficeCommand(file.getCanonicalPath(),
                                                "pfi:" + processedFileHistory.getResultFolder() + File.separator
                                                                + file.getName() + ".r7",
                                                BackOfficeCommandSource.TEXT_ADAPTER);
                                // The saved instance is kept so that every item request and error
                                // entry refers to the persisted command.
                                backOfficeCommand = backOfficeService.save(backOfficeCommand);
                                while (line != null) {
                                        // Progress is an estimate of the encoded line length plus
                                        // two bytes for a line terminator, so "abc" in UTF-8 adds
                                        // 5.
                                        currentFileLength += line.getBytes(charset).length + 2;
                                        serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER,
                                                        ServerStatusKey.DATAFILE_PROGRESS, currentFileLength);
                                        DataRecord result;
                                        result = parser.parse(line);
                                        // A null result means the parser produced nothing for this
                                        // line; it is neither processed nor counted as an error.
                                        if (result != null) {
                                                if (result.isStatusOK()) {
                                                        // If there is nothing wrong with the record, send it for processing
                                                        itemRequestProcessor.processRequest(result
                                                                        .getItemPropertyValueMap(), result.getSics(), backOfficeCommand);
                                                } else {
                                                        // The parser was not able to understand this record,
                                                        // write an error message to the log file
                                                        log.error("E52019 : Parser could not process row number " + (row + startLine));
                                                        // One error entry per rejected line; the file is
                                                        // marked failed but the loop continues, so later
                                                        // good lines are still processed.
                                                        BackOfficeCommandEntry entry = new BackOfficePfiError("00001", "",
                                                                                        ResultCode.ERROR_SYNTAX_ERROR);
                                                        entry.setBackOfficeCommand(backOfficeCommand);
                                                        backOfficeService.save(entry);
                                                        isStatusOK = false;
                                                }
                                        }
                                        row++;
                                        line = bufferedReader.readLine();
                                }
                                serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER, ServerStatusKey.DATAFILE_PROGRESS,
                                                totalFileLength);
                                log.info("I50031 : Text Adapter end Parsing file " + file.getName());
                                // Only reached after the whole file was read; after an IOException
                                // the command is not queued.
                                backOfficeService.queueUpdate(backOfficeCommand);
                        }
                } catch (IOException e) {
                        // Covers opening, charset detection and reading; runtime exceptions pass
                        // through to the Controller, which also treats the file as failed.
                        log.error("E52055 : IOException in parsing file : " + file.getName(),
                                        e);
                        isStatusOK = false;
                } finally {
                        // Cleared on every path past the format check, so a failed file does not
                        // leave the status showing work in progress.
                        serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER,
                                        ServerStatusKey.DATAFILE_IN_PROGRESS, false);
                }
                return isStatusOK;
        }

        /**
         * Reading past end of file just returns null, so a file shorter than the start line yields
         * no records while the command is still saved and queued with no entries.
         */
        private void skipLines(BufferedReader bufferedReader, int lines) throws IOException {
                for (int i = 0; i < lines; i++) {
                        bufferedReader.readLine();
                }
        }
}
