package se.tortevio.report;

import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

public interface ReportServiceInternal extends ReportService {

    void printReport(JasperPrint pPrinter, String pPrinterName) throws JRException;

    /**
     * Sends email to the specified email address with the specified file attachment.
     *
     * @param emailAddress
     * @param filePath
     */
    void sendEmail(String emailAddress, String filePath);

    /**
     * Saves the specified report file in the specified folder.
     *
     * @param reportFileName
     * @param targetFolder
     */
    void saveReport(String reportFileName, String targetFolder);

    /**
     * Appends the filled print, or null on failure, to prints, and returns the output file name.
     */
    String generateNewReport(final String name, final Locale locale, final List<JasperPrint> prints) throws ReportException;

    /**
     * Loads the report configuration. No report can be generated for a name until this has run.
     */
    void init();
}
