/*
 * Builds Jasper reports from templates listed in a report-configuration repository, and then
 * saves, mails or prints the results. `init` loads that configuration into a static map keyed by
 * report name, and `generateNewReport` needs it: an unknown name finds no entry and yields a null
 * result. Each generation loads the compiled template, collects date, path, store and base-station
 * parameters, fills the report from a database connection or from a bean collection, and exports
 * it into the report folder under a date-stamped name. `saveReport` and `sendEmail` then act on
 * such files by name, and they reject names whose canonical path leaves that folder. The `bsNames`
 * field is per-generation state that `setInfraData` fills and the where-clause builder reads, so
 * generation is synchronized.
 */
package se.tortevio.report;

import com.sun.tools.ws.processor.model.ModelException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.QueuedJobCount;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.basesupport.pojo.infrastructure.TrxProperties;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.repositories.ReportConfigurationRepository;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.resources.ResourceService;

@Component("ReportService")
public final class ReportServiceImpl implements ReportServiceInternal {
    
    private static final Logger log = LogManager.getLogger(ReportServiceImpl.class);
    private final ResourceService resourceService;
    /**
     * Names of the base stations seen during the current generation; `generateNewReport` replaces
     * it with a new list and `setInfraData` appends to it, so it is null until the first
     * generation.
     */
    private ArrayList<String> bsNames;
    private InfrastructureServiceInternal infraService;
    private final SystemParameterInternal systemParameter;
    private final LinkDepartmentService linkDepartmentService;
    private final ReportConfigurationRepository reportConfigRepo;
    private final EmailClient emailClient;

    /**
     * Report names that get special handling. The lookup key is `getName()`, and only the
     * price-change entry changes how the report is filled.
     */
    public enum StandardReport {
        ESL_RECENT_ROAMING_REPORT("CreateRecentRoamingReport", "ESL_RECENT_ROAMING_REPORT"),
        LOW_BATTERY("CreateESLLowBatteryReport", "LOW_BATTERY"),
        SYSTEM_STATUS_REPORT("CreateSystemStatusReport", "SYSTEM_STATUS_REPORT.jrxml"),
        PRICE_CHANGE_STATISTICS_REPORT("CreatePriceChangeStatisticsReport", "PRICE_CHANGE_STATISTICS_REPORT"),
        PRICERLABEL_STATUS_REPORT("CreateESLStatusReport", "PRICERLABEL_STATUS_REPORT"),
        ESL_SUMMARY_REPORT("CreateSummaryReport", "ESL_SUMMARY_REPORT"),
        ESL_ROAMING_REPORT("CreateErrorReport", "ESL_ROAMING_REPORT");

        private String name;
        private String filename;

        /**
         * Matches `reportName` case-sensitively against each constant's name, for example
         * "CreateSystemStatusReport" gives SYSTEM_STATUS_REPORT. It throws on null and returns
         * null when nothing matches, which callers use to mean "not a standard report".
         */
        public static StandardReport getStandardReport(String reportName) {
            if (reportName == null) {
                throw new IllegalArgumentException("Null not a valid report name!");
            }
            if (reportName.equals(ESL_RECENT_ROAMING_REPORT.getName())) {
                return ESL_RECENT_ROAMING_REPORT;
            } else if (reportName.equals(LOW_BATTERY.getName())) {
                return LOW_BATTERY;
            } else if (reportName.equals(SYSTEM_STATUS_REPORT.getName())) {
                return SYSTEM_STATUS_REPORT;
            } else if (reportName.equals(PRICE_CHANGE_STATISTICS_REPORT.getName())) {
                return PRICE_CHANGE_STATISTICS_REPORT;
            } else if (reportName.equals(PRICERLABEL_STATUS_REPORT.getName())) {
                return PRICERLABEL_STATUS_REPORT;
            } else if (reportName.equals(ESL_SUMMARY_REPORT.getName())) {
                return ESL_SUMMARY_REPORT;
            } else if (reportName.equals(ESL_ROAMING_REPORT.getName())) {
                return ESL_ROAMING_REPORT;
            }
            return null;
        }

        StandardReport(String name, String filename) {
            this.name = name;
            this.filename = filename;
        }

        public String getName() {
            return name;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * Copies every repository entry into the static `reportConfig` map without clearing it first,
     * so running it again overwrites entries with the same names. It must run before any report is
     * generated or named.
     */
    @Override
    public void init() {

        log.debug("D30283 : Initializing report config.");

        //Holds the Jasper reports file details as key, value pairs
        reportConfigRepo.findAll().forEach(entity ->
        {
            ReportDetails details = reportConfig.put(entity.getName(), new ReportDetails(entity.getJrxmlFileName(), entity.getFileFormat(), entity.getJpgDimensions()));
        });
    }

    /**
     * Scans the print services that accept printable documents and compares names
     * case-insensitively. If several match, the last one wins; if none match, the result is null.
     */
    public static PrintService getPrintService(final String printerName) throws ModelException {
        PrintService getSelectedPrinter = null;
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE,
                null);
        if (printService.length > 0) {
            for (PrintService printer : printService) {
                if (printer.getName().equalsIgnoreCase(printerName)) {
                    getSelectedPrinter = printer;
                }
            }
        }
        return getSelectedPrinter;
    }

    /**
     * Sends the filled report straight to the named printer with both dialogs disabled, so the
     * export runs without user interaction.
     */
    @Override
    public void printReport(JasperPrint jasperReport, final String printerName) throws JRException {
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        
        // Copy the printer's attributes, leaving out QueuedJobCount
        PrintService jasperPrintService = getPrintService(printerName);
        if (jasperPrintService == null) {
            throw new JRException("No print service found for printer: " + printerName);
        }
        PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
        // Working on a copy means the removal below never touches the service's own attribute set.
        printServiceAttributeSet.addAll(jasperPrintService.getAttributes());
        if (printServiceAttributeSet.containsKey(QueuedJobCount.class)) {
            printServiceAttributeSet.remove(QueuedJobCount.class);
        }

        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperReport);
        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.FALSE);
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, printServiceAttributeSet);
        exporter.exportReport();
    }

    @Override
    public void sendEmail(final String address, final String fileName) {
        final String reportDir = R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath();
        final String filePath = reportDir + File.separator + fileName;
        if (!isInFolder(new File(reportDir), new File(filePath))) {
            log.error("E30285 : Report not found: {}", fileName);
            return;
        }
        emailClient.sendEmail(address, filePath);
    }

    /**
     * Returns true if the specified file lies below the specified folder.
     */
    private static boolean isInFolder(final File folder, final File file) {
        try {
            final Path base = folder.getCanonicalFile().toPath();
            final Path path = file.getCanonicalFile().toPath();
            return path.startsWith(base) && !path.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Holds the key, value pair for Jasper Reports file names.
     */
    private static LinkedHashMap<String, ReportDetails> reportConfig = new LinkedHashMap<String, ReportDetails>();

    /**
     * `bsNames` is not set here; it is created on each call to the three-argument
     * `generateNewReport`.
     */
    @Autowired
    public ReportServiceImpl(final ResourceService resourceService,
                             final InfrastructureServiceInternal infraService,
                             final SystemParameterInternal systemParameter,
                             final LinkDepartmentService linkDepartmentService,
                             final ReportConfigurationRepository reportConfigRepo,
                             final EmailClient emailClient) {
        this.resourceService = resourceService;
        this.linkDepartmentService = linkDepartmentService;
        this.reportConfigRepo = reportConfigRepo;
        this.infraService = infraService;
        this.systemParameter = systemParameter;
        this.emailClient = emailClient;
    }

    /**
     * This method fills the jasper report with the data and locale and exports it in the configured format.
     */
    @Override
    public synchronized String generateNewReport(final String name, final Locale locale, final List<JasperPrint> prints) {
        bsNames = new ArrayList<String>();
        String filePattern = null;
        JasperPrint jasperPrint = null;
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        try {
            // A missing configuration entry throws a NullPointerException here, which the catch
            // below turns into a null return. The configured template name must contain a dot,
            // otherwise the `substring` calls throw.
            String reportFileName = reportConfig.get(name).getFileName();
            // Example: "SYSTEM_STATUS_REPORT.jrxml" becomes "SYSTEM_STATUS_REPORT.jasper". The
            // compiled file is loaded, not the source template.
            String jasperFileName = reportFileName.substring(0, reportFileName.indexOf('.')) + ".jasper";
            String fullReportFileName = R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath() +
                File.separator + jasperFileName;

            // Add a dot to make it end in ".extension"
            filePattern = reportFileName.substring(0, reportFileName.indexOf('.')) + ".";

            log.info("I30008 :  Request for report creation " + name);

            // Replaces a bracketed date format in the name with the current date, so repeated runs
            // can produce distinct files.
            filePattern = getFilePattern(filePattern);
            parameters.put("REPORT_LOCALE", locale);

            Calendar today = GregorianCalendar.getInstance();
            Date todayDate = today.getTime();
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            // Full date plus medium time in the requested locale, for display in the report body.
            parameters.put("currentDate", DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, locale).format(todayDate));
            parameters.put("todayDate", sdfDate.format(todayDate));
            // This runs after `todayDate` has been captured, so the calendar moves back a day only
            // for `prevDate`.
            today.add(Calendar.DATE, -1); //yesterday
            parameters.put("prevDate", sdfDate.format(today.getTime()));
            parameters.put("Date", Calendar.getInstance(Locale.getDefault(Locale.Category.FORMAT)).getTime());
            parameters.put("imagePath", R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath() +
                File.separator + "Images" + File.separator);
            parameters.put("jasperFilePath", R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath() +
                File.separator);
            // Store name and recent-roaming day count come from system parameters; the day count
            // is passed as a String.
            parameters.put("storeName", systemParameter.getString(SystemParameters.STORE_NAME));
            parameters.put("recentRoamingDays", String.valueOf(systemParameter.getInt(SystemParameters.NUMBER_OF_DAYS_FOR_RECENT_ROAMING)));

            parameters.put("REPORT_RESOURCE_BUNDLE", resourceService.getResourceBundle(locale));

            // Fills the base-station counts and also rebuilds `bsNames`, which `whereClauseQuery`
            // is built from, so it must run before filling.
            setInfraData(parameters);
            JasperReport jasperReport = (JasperReport) JRLoader.loadObject(new File(fullReportFileName));

            // The price-change report gets its rows as beans from the ESL history, covering the
            // configured number of months. Every other name, standard or not, is filled by running
            // the template's own query on a pooled connection.
            if (StandardReport.getStandardReport(name) != null) {
                switch (StandardReport.getStandardReport(name)) {
                    case PRICE_CHANGE_STATISTICS_REPORT:
                        jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, 
                                new JRBeanCollectionDataSource(PLDBManager.getInstance().getEslHistory(systemParameter.getInt(SystemParameters.NO_OF_MNTHS_FOR_STAT_REPORT))));
                        break;

                    default:
                        final Connection connection = DBConnectionManager.getSingleton().getConnection();
                        try {
                            jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, connection);
                        } finally {
                            // The connection goes back to the pool even when filling throws.
                            DBConnectionManager.getSingleton().freeConnection(connection);
                        }
                        break;
                }

            } else {
                final Connection connection = DBConnectionManager.getSingleton().getConnection();
                try {
                    jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, connection);
                } finally {
                    DBConnectionManager.getSingleton().freeConnection(connection);
                }
            }

            // A configuration entry without a format produces a PDF.
            String format = reportConfig.get(name).getFormat();
            if (format == null) {
                format = "pdf";
            }

            // Example: pattern "SYSTEM_STATUS_REPORT." with format "pdf" gives
            // "SYSTEM_STATUS_REPORT.pdf", written into the report folder.
            filePattern = filePattern + format;
            String fullSaveReportFileName = R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath() +
                File.separator + filePattern;

            JRAbstractExporter exporter;
            if (format.equalsIgnoreCase("pdf")) {
                exporter = new JRPdfExporter();
            } else if (format.equalsIgnoreCase("csv")) {
                exporter = new JRCsvExporter();
            } else if (format.equalsIgnoreCase("html")) {
                exporter = new JRHtmlExporter();
            } else if (format.equalsIgnoreCase("xml")) {
                exporter = new JRXmlExporter();
            } else {
                // Only pdf, csv, html and xml are accepted; any other format ends in the catch
                // below, after filling has already succeeded.
                throw new Exception("file format: " + format + " is not supported");
            }

            if (!format.equalsIgnoreCase("jpg")) {
                exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, fullSaveReportFileName);
                exporter.exportReport();
            }

            log.info("I30006 : Report successfully created {}", filePattern);

        } catch (Exception e) {
            log.error("E30007 : Exception occured while creating the report " + name + " " + e.getMessage(), e);
        }

        prints.add(jasperPrint);
        return filePattern;
    }

    /**
     * Makes the file pattern with the specified datestamp in square brackets.
     */
    private String getFilePattern(final String pagePattern) {
        String filePattern = pagePattern;
        int beginIndex;
        int endIndex;

        beginIndex = pagePattern.indexOf("[");

        if (beginIndex != -1) {
            String head = pagePattern.substring(0, beginIndex);
            endIndex = pagePattern.indexOf("]");
            String pattern = pagePattern.substring(beginIndex + 1, endIndex);
            String tail = pagePattern.substring(endIndex + 1);
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            String date = dateFormat.format(new Date());
            filePattern = head + date + tail;
        }

        return filePattern;
    }

    /**
     * This method fills the jasper report with the data and locale and exports it in the configured format.
     */
    @Override
    public String generateNewReport(final String name, final Locale locale) {
        if (name == null || name.isEmpty()) {
            log.error("L44613 : Name must be specified");
            throw new IllegalArgumentException("Name must be specified");
        }

        List<JasperPrint> prints = new Vector<JasperPrint>();        
        return generateNewReport(name, locale, prints);
    }

    @Override
    public String generateReportUsingDefaultLocale(final String name) {
        // Uses the JVM default locale for the FORMAT category.
        return generateNewReport(name, Locale.getDefault(Locale.Category.FORMAT));
    }

    /**
     * Sets the link status info parameters to the specified hashmap.
     *
     * @param parameters hashmap on which the values are set
     */
    public void setInfraData(final HashMap<String, Object> parameters) {

        Iterator<LinkDepartment> iterator;
        int totalBsCount = 0, notReadyBSCount = 0, trxCount = 0, faultyTrxCount = 0;
        int allocatedTrxCount;
        HashSet<String> allocatedTxrs = new HashSet<String>();

        for (Basestation basestation : infraService.getBasestations()) {

            if (basestation.getState() != BasestationState.IRREADY) {
                notReadyBSCount++;
            }
            totalBsCount++;

            if (basestation.getName() != null) {

                String bsName = basestation.getName();
                bsNames.add(bsName);
                
                // Counts every transceiver of the station and, separately, those in the FAULTY
                // state.
                for (Transceiver transceiver : basestation.getIRTransmissionEngine().getTransceivers()) {
                    trxCount++;
                    if (transceiver.getState() == TransceiverState.FAULTY) {
                        faultyTrxCount++;
                    }
                }

                // Each transceiver address used by the station's link departments goes into a set,
                // so an address listed by several departments is counted once.
                iterator = linkDepartmentService.getLinkDepartments(bsName).iterator();
                while (iterator.hasNext()) {
                    LinkDepartment ld = iterator.next();
                    for (TrxProperties trxProperties : ld.getTrxSet()) {
                        int portNo = trxProperties.getAddress().getPortNo();
                        int cableIndex = trxProperties.getAddress().getCableIndex();
                        allocatedTxrs.add(bsName.trim() + cableIndex + portNo);
                    }
                }
            }
        }
        allocatedTrxCount = allocatedTxrs.size();
        parameters.put("totalBsCount", totalBsCount);
        parameters.put("notReadyBSCount", notReadyBSCount);
        parameters.put("trxCount", trxCount);
        parameters.put("faultyTrxCount", faultyTrxCount);
        // Transceivers without any link-department allocation. Example: 10 transceivers and 7
        // distinct allocated addresses give 3.
        parameters.put("notAllocatedCount", trxCount - allocatedTrxCount);
        parameters.put("whereClauseQuery", getWhereClauseForFaultyTrxesTable());
    }

    /**
     * Returns the basestation names specified like 'BS_1','BS_2'.
     */
    private String getWhereClauseForFaultyTrxesTable() {
        StringBuilder bsNamesString = new StringBuilder(" ");
        for (String bsName : bsNames) {
            // Double single quotes so a name cannot break out of the SQL literal
            bsNamesString.append("'").append(bsName.replace("'", "''")).append("',");
        }
        // With an empty list this overwrites the leading space, so the builder is never empty when
        // written to.
        bsNamesString.setCharAt(bsNamesString.length() - 1, ' ');
        return bsNamesString.toString();
    }

    /**
     * Returns the available report names.
     */
    @Override
    public List<String> getReportNames() {
        return new ArrayList<String>(reportConfig.keySet());
    }

    @Override
    public void saveReport(String reportName, final String filePath) {
        String srcDir = R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath();
        String srcPath = srcDir + File.separator + reportName;
        
        File srcFile = new File(srcPath);

        if (!isInFolder(new File(srcDir), srcFile) || !srcFile.exists()) {
            log.error("E30285 : Report not found: {}", reportName);
            return;
        }

        /*
        If report is of type pdf. Set date stamp on pdf filename
        None pdf report in text format. Only latest version is saved
        */

        //Check if report is of type pdf
        String reportBase = reportName;
        String reportExtension = "pdf"; //Default is pdf

        // Splits at the last dot. A name with no dot is treated as a PDF, so "REPORT" is saved as
        // "REPORT_" plus the date suffix plus ".pdf".
        final int dotIndex = reportName.lastIndexOf(".");
        if (dotIndex != -1) {
            reportBase = reportName.substring(0, dotIndex);
            reportExtension = reportName.substring(dotIndex + 1, reportName.length());
        }

        String targetPath;
        if (reportExtension.equalsIgnoreCase("pdf")) {
            //Add date stamp on pdf file
            targetPath = FilenameUtils.separatorsToSystem(filePath)
                    + File.separator + reportBase
                    + "_" + FileDirUtils.getFileDateSuffix()
                    + "." + reportExtension;

        } else {
            //Overwrite old version of text document
            targetPath = FilenameUtils.separatorsToSystem(filePath)
                    + File.separator + reportName;
        }

        // Creates the target's parent folder if needed; a path with no separator skips this step.
        final int lastSeparator = targetPath.lastIndexOf(File.separator);
        if (lastSeparator != -1) {
            final String targetDir = targetPath.substring(0, lastSeparator);

            if (!FileDirUtils.verifyOrCreateDir(targetDir)) {
                log.error("E30286 : Unable to create folder to save report in, folder: {}", targetDir);
                return;
            }
        }

        //Locate the target
        File targetFile = new File(targetPath);
        
        //Copy and delete report
        try {
            FileDirUtils.copyFile(srcFile, targetFile);
            // The source is removed only after the copy succeeds, so a failed copy leaves the
            // original in place.
            srcFile.delete();
            
        } catch (IOException ex) {
            log.error("E30287 : Unable to copy report: {}", ex.getMessage());
            return;
        }

    }

    /**
     * Lombok generates the constructor and accessors; `fileName` is the configured template name
     * and `format` the export format, which may be null.
     */
    @Data
    @AllArgsConstructor
    private class ReportDetails {

        private String fileName;
        private String format;
        private String dimensions;
    }
}
