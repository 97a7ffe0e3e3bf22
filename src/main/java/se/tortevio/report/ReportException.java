/*
 * Checked, message-only exception declared by the report generation operations.
 */
package se.tortevio.report;

public class ReportException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public ReportException(String message){
		super(message);
	}
}
