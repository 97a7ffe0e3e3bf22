/*
 * Lists the available report names and generates a named report with the default locale or a given
 * one, returning a String.
 */
package se.tortevio.report;

import java.util.List;
import java.util.Locale;

public interface ReportService {

	List<String> getReportNames();

	String generateReportUsingDefaultLocale(String reportName) throws ReportException;

	String generateNewReport(String reportName, Locale defaultLocale) throws ReportException;

}
