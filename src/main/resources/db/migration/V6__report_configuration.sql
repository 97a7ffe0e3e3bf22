-- The plainest report a GenerateReport job can run: CreateSystemStatusReport, read by
-- ReportServiceImpl.init, filled from Reports/JasperReport/SYSTEM_STATUS_REPORT.jasper and saved as pdf.
INSERT INTO report_configuration (NAME, JRXM_FILE_NAME, FILE_FORMAT) VALUES ('CreateSystemStatusReport', 'SYSTEM_STATUS_REPORT.jrxml', 'pdf');
