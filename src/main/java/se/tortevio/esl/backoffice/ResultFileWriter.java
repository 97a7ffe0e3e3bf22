/*
 * Writes PFI result files for a back-office command, leaving the layout of each row to subclasses
 * through the two writeRow methods. The command path opens the file in the configured PFI encoding
 * and may write an error row first. It then streams the command's entry ids from the database and
 * writes one row per entry, publishing the entry count, the progress and an in-progress flag to
 * the server status service. If the file can't be opened or written, the output is redirected to
 * the configured default result path. A separate overload writes only a bare error code for an
 * invalid message file.
 */
package se.tortevio.esl.backoffice;

import java.beans.ConstructorProperties;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.backoffice.pfi.PfiErrorCode;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

public abstract class ResultFileWriter {
    /**
     * Holds the error code that subclasses write as the first row when output falls back to the
     * default location; ConstructorProperties names the constructor argument for bean tooling.
     */
    public static class ErrorRow {
        @ConstructorProperties("errorCode")
        public ErrorRow(PfiErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        public PfiErrorCode errorCode;
    }

    private static final Logger log = LogManager.getLogger(ResultFileWriter.class);

    @Autowired
    protected BackOfficeCommandEntryService backOfficeCommandEntryService;

    @Autowired
    protected ServerStatusServiceInternal serverStatusService;

    @Autowired
    protected PfiConfigurationService pfiConfigurationService;

    @Autowired
    protected DateTimeService dateTimeService;

    @Autowired
    protected DataSource dataSource;

    @Autowired
    private SystemParameterInternal systemParameter;

    /**
     * Writes only the code followed by CRLF, replacing any existing file; an IOException is logged
     * and not rethrown, so the caller carries on.
     */
    public void writeResultFile(String fileName, PfiErrorCode errorCode) {
        log.info("L52622 : Invalid PFI message file. Error code: " + errorCode.getErrorCode() + " " + errorCode.name());

        try (Writer resultFile = new FileWriter(fileName)) {
            resultFile.write(errorCode.getErrorCode());
            resultFile.write("\r\n");
            resultFile.flush();
        } catch (IOException e) {
            log.error("L52623 : Failed to write result file.", e);
        }
    }

    /**
     * A PfiException thrown by the fallback path stops here and is logged instead of reaching the
     * caller.
     */
    public void writeResultFile(String fileName, BackOfficeCommand command) {
        try {
            writeResultFile(fileName, command, null);
        } catch (PfiException e) {
            log.error("L52688 : Failed to write result file.", e);
        }

        log.info("L52803 : Result file written. {}", fileName);
    }

    /**
     * errorRow is null on the first attempt and is set only for the default-location retry, so an
     * error row always comes before any entry rows.
     */
    private void writeResultFile(String fileName, BackOfficeCommand command, ErrorRow errorRow)
            throws PfiException {
        log.debug("L52686 : Writing PFI result file: " + fileName);

        final File file = new File(fileName);
        file.getParentFile().mkdirs();
        try (Writer writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file),
                        systemParameter.getString(SystemParameters.PFI_ENCODING_TYPE)))) {
            if (errorRow != null) {
                writeRow(command, errorRow, writer);
            }

            // The one-element page is fetched only for its total count, which is published as
            // RESULTFILE_ENTRIES, the total that RESULTFILE_PROGRESS counts up towards.
            final Page<BackOfficeCommandEntry> entryPage = backOfficeCommandEntryService.getByBackOfficeCommand(command,
                    new PageRequest(0, 1));
            final long dirtyEntries = entryPage.getTotalElements();
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULTFILE_ENTRIES, dirtyEntries);
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULT_IN_PROGRESS, true);
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULTFILE_PROCESS_START_TIME,
                    dateTimeService.getCurrentTimeMillis());
            // Counts the entries handled so far; after the third entry, RESULTFILE_PROGRESS reads
            // 3.
            long progress = 0L;
            try (Connection connection = dataSource.getConnection()) {
                try (Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY)) {
                    // Stream the entry ids row by row instead of loading them all at once
                    statement.setFetchSize(Integer.MIN_VALUE);
                    // Ordering by ID keeps the rows in a stable order, and each id is then loaded
                    // as a full entity through the service before its row is written.
                    try (ResultSet rs = statement.executeQuery("SELECT ID FROM backoffice_command_entry " +
                            "WHERE BACKOFFICE_COMMAND_ID=" + command.getId() + " ORDER BY ID")) {
                        while (rs.next()) {
                            final long entryId = rs.getLong(1);
                            final BackOfficeCommandEntry entry = backOfficeCommandEntryService.find(entryId);
                            progress++;
                            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULTFILE_PROGRESS, progress);

                            writeRow(entry, writer);
                        }
                    }
                }
            } catch (SQLException e) {
                // A database failure ends the loop early, but the rows already written stay in the
                // file, which is still closed normally.
                log.error("L44643 : SQL exception while creating result file.", e);
            }
        } catch (IOException e) {
            // Example: if /out/a.res can't be opened, the rows go to the default path with a
            // RESULT_FILE_AT_DEFAULT_LOCATION row first. If that path fails too, the nested call
            // sees that the name equals the default and returns, so there is at most one retry.
            log.warn("L52699 : Failed to write result file. Using default location instead.");
            try {
                writeDefaultResultFile(fileName, command);
            } catch (IOException | PfiException e1) {
                throw new PfiException(PfiErrorCode.UNKNOWN_ERROR, "Unable to write result file");
            }
        } catch (PfiException e) {
            log.error("L52700 : Error when writing result file.", e);
        } finally {
            // Runs on every exit, including after a nested fallback call has already cleared the
            // flag.
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULT_IN_PROGRESS, false);
        }
    }

    private void writeDefaultResultFile(String fileName, BackOfficeCommand command)
            throws IOException, PfiException {
        String defaultFile = pfiConfigurationService.getResultFilePath();

        // Stops the fallback from retrying the same path that just failed.
        if (defaultFile.equals(fileName)) {
            return;
        }

        writeResultFile(defaultFile, command, new ErrorRow(PfiErrorCode.RESULT_FILE_AT_DEFAULT_LOCATION));
    }

    /**
     * Formats a single entry; it is called once for each entry id, in ascending ID order.
     */
    protected abstract void writeRow(BackOfficeCommandEntry command, Writer writer) throws IOException, PfiException;

    protected abstract void writeRow(BackOfficeCommand command, ErrorRow errorRow, Writer writer)
            throws IOException, PfiException;

    /**
     * Left-pads item ids with spaces to 19 characters, so "12345" gets 14 leading spaces, and ids
     * already longer than 19 are returned unchanged. The checks run in order, so an entry that is
     * PfiResultFileCompatible uses that id even if it matches another type, and
     * BackOfficeItemCommand ids are returned unpadded.
     */
    protected String getItemId(BackOfficeCommandEntry entry) throws PfiException {
        if (entry instanceof PfiResultFileCompatible) {
            return StringUtils.leftPad(((PfiResultFileCompatible) entry).getItemId(), 19, ' ');
        } else if (entry instanceof BackOfficeItemUpdate) {
            return StringUtils.leftPad(((BackOfficeItemUpdate) entry).getItemId(), 19, ' ');
        } else if (entry instanceof BackOfficeItemCommand) {
            return ((BackOfficeItemCommand) entry).getItemId();
        }

        // Any other entry type is logged and raised as a PfiException to the row writer that asked
        // for the id.
        log.error("L52701 : Unsupported command entry: " + entry.getClass().getSimpleName());
        throw new PfiException(PfiErrorCode.UNKNOWN_ERROR, "Unknown command entry.");
    }
}
