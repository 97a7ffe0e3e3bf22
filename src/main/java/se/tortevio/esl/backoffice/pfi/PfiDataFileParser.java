/*
 * Reads a PFI data file line by line, splits each line into comma-terminated records of
 * space-separated tokens, turns each record into a PfiRow of item properties keyed by property
 * number, and saves the rows as back-office command entries whose class depends on the command
 * type. parseFile drives the run and loads the numbers of four system-defined properties into
 * fields that parseRow and saveRows read, so those helpers rely on a parseFile call having set
 * them. File name, size, start time, progress and an in-progress flag are published to the server
 * status service while reading.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiError;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiEslUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiItemDelete;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiItemUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiLed;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiLink;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiLinkUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiPrint;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiSetGlobal;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiUnlink;

@Service("PfiDataFileParser")
class PfiDataFileParser {

    private static final Logger log = LogManager.getLogger(PfiDataFileParser.class);

    @Autowired
    private PfiConfigurationService pfiConfigurationService;
    @Autowired
    private BackOfficeServiceInternal backOfficeService;
    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;
    @Autowired
    private ServerStatusServiceInternal serverStatusService;
    @Autowired
    private DateTimeService dateTimeService;
    /**
     * Quote character around property values; a space or comma between two occurrences belongs to
     * the value. Set once in init.
     */
    private char delimiter;
    /**
     * Property numbers fetched again at the start of every parseFile call; the helpers look up row
     * properties by these keys.
     */
    private Integer plActionNumber;
    private Integer plBarcodeNumber;
    private Integer modelNumber;
    private Integer linkTrxGroupNumber;

    @PostConstruct
    public void init() {
        // Only the first non-blank character of the configured value is used; a blank setting
        // makes charAt(0) throw, so bean initialisation fails.
        delimiter = pfiConfigurationService.getItemPropertyValueDelimeter().trim().charAt(0);
    }

    /**
     * Throws PfiException for an unreadable path, a read failure, a non-empty file that yields no
     * rows, or a zero-length file; batches saved before a later failure have already been passed
     * to backOfficeService.save.
     */
    public void parseFile(String filepath, String signature, BackOfficeCommand backOfficeCommand, PfiCommandType type)
            throws PfiException {

        File file = new File(filepath);
        if (!file.isFile() || !file.canRead()) {
            throw new PfiException(PfiErrorCode.UNABLE_TO_OPEN_DATA_FILE, "Unable to open file: " + filepath);
        }

        final long length = file.length();
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_NAME, file.toPath().getFileName().toString());
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_SIZE, length);
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS, true);
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROCESS_START_TIME, dateTimeService.getCurrentTimeMillis());
        List<PfiRow> rows = new ArrayList<>();
        boolean success = false;
        long bytes = 0;

        // Looked up before reading so parseRow and saveRows can find these properties by number.
        modelNumber = itemPropertyService.getProperty(SystemDefinedItemProperty.MODEL).getNumber();
        plBarcodeNumber = itemPropertyService.getProperty(SystemDefinedItemProperty.PL_ID).getNumber();
        plActionNumber = itemPropertyService.getProperty(SystemDefinedItemProperty.PL_ACTION).getNumber();
        linkTrxGroupNumber = itemPropertyService.getProperty(SystemDefinedItemProperty.LINK_TRX_GROUP).getNumber();

        try (
                FileInputStream fis = new FileInputStream(file);
                BOMInputStream bomInputStream = new BOMInputStream(fis, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE)
        ){
            // The BOM stream skips a leading UTF-8 or UTF-16 byte order mark; choosing the charset
            // is left to the configuration service, which is given both streams.
            Charset charset = pfiConfigurationService.getCharset(bomInputStream, fis);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(bomInputStream, charset))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Example: in UTF-8 the line "AB" adds 2 + 2 = 4. The estimate can drift from
                    // the true size, so progress is set to the full length after the loop.
                    bytes += line.getBytes(charset).length+2; // line terminator counted as two bytes
                    serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROGRESS, bytes);
                    line = line.trim();
                    // Record state starts fresh on each line, so a quoted value or a record cannot
                    // continue onto the next line.
                    List<String> row = new ArrayList<>();
                    boolean escaped = false;
                    StringBuilder sb = new StringBuilder();
                    for (char c : line.toCharArray()) {
                        // An unquoted space ends the current token; a run of spaces produces no
                        // empty tokens.
                        if (!escaped && c == ' ') {
                            if (sb.length() > 0) {
                                row.add(sb.toString());
                                sb = new StringBuilder();
                            }
                            continue;
                        }
                        // The delimiter toggles quoting and is itself kept in the token so
                        // parseRow can check and strip it; with delimiter ' the text 'a b' stays
                        // one token, quotes included.
                        if (c == delimiter) {
                            escaped = !escaped;
                        }

                        // An unquoted comma closes the record: the pending token is added and the
                        // tokens become a row. Example: SIG 42 7 x 'red', gives signature SIG,
                        // item 42 and property 7 = red.
                        if (!escaped && c == ',') {
                            if(!sb.toString().equals("")) row.add(sb.toString());
                            rows.add(this.parseRow(signature, row));
                            row.clear();
                            sb = new StringBuilder();
                            continue;
                        }
                        sb.append(c);
                    }
                    // Tokens left with no closing comma become a syntax-error row; text still in
                    // sb is not moved into row, so a lone trailing token with no comma yields
                    // nothing.
                    if (row.size() > 0) {
                        rows.add(new PfiRow(signature, "", Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR));
                    }
                    // Batches of more than 1000 rows are saved while reading to bound memory; any
                    // saved batch marks the run successful.
                    if (rows.size() > 1000) {
                        this.saveRows(rows, backOfficeCommand, type);
                        success = true;
                        rows.clear();
                    }
                }
                serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROGRESS, length);
                if (rows.size() > 0) {
                    this.saveRows(rows, backOfficeCommand, type);
                    success = true;
                }
                // success counts error rows too, so only a file that produced no rows at all is
                // rejected: non-empty gives SYNTAX_ERROR, zero length gives EMPTY_DATAFILE.
                if (length > 0 && !success) {
                    throw new PfiException(PfiErrorCode.SYNTAX_ERROR, "Syntax error in datafile: " + filepath);
                }
                if (!success) {
                    throw new PfiException(PfiErrorCode.EMPTY_DATAFILE, "Empty datafile: " + filepath);
                }
            }
        } catch (IOException e) {
            log.error("L45451 : Exception when reading PFI file.", e);
            throw new PfiException(PfiErrorCode.UNABLE_TO_OPEN_DATA_FILE, "Unable to read file: " + filepath);
        } finally {
            // Runs on every exit, thrown PfiException included, so the status does not stay in
            // progress.
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS, false);
        }

    }

    /**
     * Expects tokens signature, item id, then repeated triples of property number, an ignored
     * token and a delimited value; a null result code marks a valid row. A mismatched signature,
     * an undelimited value, a non-integer number or a number with nothing after it gives an error
     * row with no properties; a repeated number keeps its last value.
     */
    private PfiRow parseRow(String fileSignature, List<String> data) {

        if (data.size() < 2) {
            return new PfiRow(fileSignature, "", Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR);
        }

        Iterator<String> iterator = data.iterator();
        String rowSignature = iterator.next();
        String itemId = iterator.next();
        if (!rowSignature.equals(fileSignature)) {
            return new PfiRow(rowSignature, itemId, Collections.EMPTY_MAP, ResultCode.ERROR_SIGNATURE_MISMATCH);
        }

        // Example: a 300-character id is cut to its first 255 characters and reported as
        // ERROR_TRUNCATED, with no properties kept.
        if (itemId.length() > 255) {
            return new PfiRow(rowSignature, itemId.substring(0, 255), Collections.EMPTY_MAP, ResultCode.ERROR_TRUNCATED);
        }

        Map<Integer, String> properties = new HashMap<>();
        while (iterator.hasNext()) {
            String number = iterator.next();
            if (!iterator.hasNext()) {
                return new PfiRow(rowSignature, itemId, Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR);
            }
            iterator.next(); // Skips the token between property number and value.

            if (!iterator.hasNext()) {
                // Return ignoring rest of the items in the row.
                return new PfiRow(rowSignature, itemId, properties, null);
            }
            String value = iterator.next();
            // The value check runs before the number is parsed; the delimiter pair is removed, so
            // 'red' becomes red.
            if (value.charAt(0) == delimiter && value.charAt(value.length() - 1) == delimiter) {
                value = value.substring(1, value.length() - 1);
            } else {
                return new PfiRow(rowSignature, itemId, Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR);
            }

            Integer numberAsInteger;
            try {
                numberAsInteger = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                return new PfiRow(rowSignature, itemId, Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR);
            }
            // Only the LINK_TRX_GROUP property value is rewritten.
            if (numberAsInteger.equals(linkTrxGroupNumber)) {
                value = this.convertTrxGroup(value);
            }
            properties.put(numberAsInteger, value);
        }
        return new PfiRow(rowSignature, itemId, properties, null);
    }

    /**
     * With a colon present every hyphen becomes a pipe, so "1:2-3" gives "1:2|3"; otherwise with a
     * pipe present hyphens become colons, so "1|2-3" gives "1|2:3". The colon test wins when both
     * appear; other values pass unchanged.
     */
    private String convertTrxGroup(String value) {
        if(value.contains(":")) return value.replace('-', '|');
        if(value.contains("|")) return value.replace('-', ':');
        return value;
    }

    /**
     * Builds one entry per row, ties each entry to the given command and saves the whole batch in
     * a single call.
     */
    private void saveRows(List<PfiRow> rows, BackOfficeCommand backOfficeCommand, PfiCommandType type) {
        List<BackOfficeCommandEntry> entries = new ArrayList<>(rows.size());

        for (PfiRow row : rows) {
            BackOfficeCommandEntry entry;
            List<BackOfficePropertyUpdate> updates = new ArrayList<>();
            if (row.getProperties() != null) {
                for (Map.Entry<Integer, String> em : row.getProperties().entrySet()) {
                    updates.add(new BackOfficeNumberedPropertyUpdate(em.getKey(), em.getValue()));
                }
            }

            switch (type) {
                case UPDATE:
                    entry = new BackOfficePfiItemUpdate(row.getSign(), row.getItemId(), updates, row.getErrorCode());
                    break;
                case TARGETLINK:
                    // TARGETLINK chooses by the PL_ACTION value: N links using the barcode and
                    // model properties, D unlinks; any other or missing value becomes an error
                    // entry that keeps the row's own error code when it has one.
                    if (isLink(row)) {
                        String barcode = getBarcode(row);
                        String model = getModel(row);
                        entry = new BackOfficePfiLink(row.getSign(), row.getItemId(), barcode, model, updates, row.getErrorCode());
                    } else if (isUnLink(row)) {
                        String barcode = getBarcode(row);
                        entry = new BackOfficePfiUnlink(row.getSign(), row.getItemId(), barcode, updates, row.getErrorCode());
                    } else {
                        if (row.getErrorCode() != null) {
                            entry = new BackOfficePfiError(row.getSign(), row.getItemId(), row.getErrorCode());
                        } else {
                            entry = new BackOfficePfiError(row.getSign(), row.getItemId(), ResultCode.ERROR_SYNTAX_ERROR);
                        }
                    }
                    break;
                // SETGLOBAL and ESLUPDATE entries carry no item id, and DELETE carries no property
                // updates.
                case SETGLOBAL:
                    entry = new BackOfficePfiSetGlobal(row.getSign(), updates, row.getErrorCode());
                    break;
                case ESLUPDATE:
                    // getBarcode returns null when the row lacks the PL_ID property.
                    String barcode = getBarcode(row);
                    entry = new BackOfficePfiEslUpdate(row.getSign(), barcode, updates, row.getErrorCode());
                    break;
                case LINKUPDATE:
                    barcode = getBarcode(row);
                    entry = new BackOfficePfiLinkUpdate(row.getSign(), row.getItemId(), barcode, updates, row.getErrorCode());
                    break;
                case DELETE:
                    entry = new BackOfficePfiItemDelete(row.getSign(), row.getItemId(), row.getErrorCode());
                    break;
                case PRINT:
                    entry = new BackOfficePfiPrint(row.getSign(), row.getItemId(), updates, row.getErrorCode());
                    break;
                case LED:
                    barcode = getBarcode(row);
                    entry = new BackOfficePfiLed(row.getSign(), row.getItemId(), barcode, updates, row.getErrorCode());
                    break;
                default:
                    log.error("L52692 : Unknown PFI command type.");
                    // continue applies to the enclosing for loop, so the row is skipped and not
                    // saved.
                    continue;
            }
            entry.setBackOfficeCommand(backOfficeCommand);
            entries.add(entry);
        }

        backOfficeService.save(entries);
    }

    /**
     * Compare the row's PL_ACTION value; a missing property gives null, which both checks treat as
     * false.
     */
    private boolean isLink(PfiRow row) {
        return "N".equals(row.getProperties().get(plActionNumber));
    }

    private boolean isUnLink(PfiRow row) {
        return "D".equals(row.getProperties().get(plActionNumber));
    }

    private String getBarcode(PfiRow row) {
        return row.getProperties().get(plBarcodeNumber);
    }

    private String getModel(PfiRow row) {
        return row.getProperties().get(modelNumber);
    }

}
