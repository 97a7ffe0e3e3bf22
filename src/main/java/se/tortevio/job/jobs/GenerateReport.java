/*
 * Generates a named report, then sends it to whichever outputs the parameters ask for: a printer,
 * an email recipient or a file path. executeJob builds the report once through the report service
 * and prints the first JasperPrint it produced. It then emails and saves the report by the name
 * the service returned. The status ends as OK only if every step succeeds.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.SchedulableJob;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.report.ReportServiceInternal;

@Component("GenerateReport")
public class GenerateReport extends SchedulableJob {
  private static final Logger log = LogManager.getLogger(GenerateReport.class);

  public static final String PARAMETER_KEY_REPORT_TYPE = "REPORT_TYPE";
  public static final String PARAMETER_KEY_PRINTER = "PRINTER";
  public static final String PARAMETER_KEY_EMAIL = "EMAIL";
  public static final String PARAMETER_KEY_PATH = "PATH";

  private final PrinterConfigurationServiceInternal printerConfigurationService;
  private final ReportServiceInternal reportService;

  @Autowired
  public GenerateReport(
      PrinterConfigurationServiceInternal printerConfigurationService,
      ReportServiceInternal reportService) {
    this.printerConfigurationService = printerConfigurationService;
    this.reportService = reportService;
  }

  @Override
  public boolean hasDuration() {
    return false;
  }

  /**
   * Offers the report names and printer names known to the services as choices; email and path
   * take free values.
   */
  @Override
  public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() {
    List<String> printerList = printerConfigurationService.getPrinterNames();
    List<String> reportNames = reportService.getReportNames();

    return new ArrayList<>(
        Arrays.asList(
            new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_REPORT_TYPE, false, reportNames),
            new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_PRINTER, true, printerList),
            new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_EMAIL, true),
            new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_PATH, true)));
  }

  /**
   * A failed print sets FAILED, but emailing and saving still run. An exception while generating,
   * emailing or saving sets FAILED and skips the steps that follow. A null parameter map fails at
   * the first lookup and is caught the same way.
   */
  @Override
  public ExecuteJobStatus executeJob(
      int ignoredInt, Integer ignoredJobRunId, Map<String, String> parameter) {
    ExecuteJobStatus status = ExecuteJobStatus.OK;
    try {
      String reportName = parameter.get(PARAMETER_KEY_REPORT_TYPE);
      String printerName = parameter.get(PARAMETER_KEY_PRINTER);
      String path = parameter.get(PARAMETER_KEY_PATH);
      String email = parameter.get(PARAMETER_KEY_EMAIL);

      Vector<JasperPrint> prints = new Vector<>();
      // The report service fills prints with the generated output. The returned name replaces the
      // requested one and is what the email and save steps use.
      reportName = reportService.generateNewReport(reportName, Locale.getDefault(Locale.Category.FORMAT), prints);

      // Printing
      try {
        // A missing or empty printer name skips printing; otherwise only the first JasperPrint is
        // sent.
        if(printerName != null && !printerName.equals("")) {
          reportService.printReport(prints.get(0), printerName);
          log.debug("D70153 : Printing report: " + reportName + " to printer: " + printerName);
        }
      } catch (Exception e){
        log.debug("D70154 : Printing failed", e);
        status = ExecuteJobStatus.FAILED;
      }

      // Email
      emailReport(reportName, email);

      // Saving
      saveReport(reportName, path);
    } catch (Exception e) {
      log.error("E70155 : Exception occurred when generating report", e);
      status = ExecuteJobStatus.FAILED;
    }

    return status;
  }

  /**
   * Any non-null address, even an empty one, is passed to the report service.
   */
  private void emailReport(String reportName, String emailInput){
    if(emailInput != null){
      reportService.sendEmail(emailInput, reportName);
      log.debug("D70156 : Emailing report: " + reportName + " to recipient(s): " + emailInput);
    }
  }

  /**
   * Saving needs a non-empty path, unlike emailing, which only needs a non-null address.
   */
  private void saveReport(String reportName, String path){
    if(path != null && !path.isEmpty()) {
      reportService.saveReport(reportName, path);
      log.debug("D70157 : Saving report: " + reportName + " to: " + path);
    }
  }
}
