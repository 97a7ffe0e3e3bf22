/*
 * Pairs a PL request with its PLFT request and response, or else carries only an error text. The
 * chosen constructor decides which fields are filled, and the others stay null.
 */
package se.tortevio.bootloader.diagnostics;

import lombok.Data;

@Data
public class DiagnosticsInfoComboRequest {
	
	private DiagnosticsInfoPLRequest plRequest;
	private DiagnosticsInfoPLFTRequest plftRequest;	
	private DiagnosticsInfoPLFTResponse plftResponse;
	private String nullPtrErrorInfo;
	
	public DiagnosticsInfoComboRequest(DiagnosticsInfoPLRequest plRequest, DiagnosticsInfoPLFTRequest plftRequest, DiagnosticsInfoPLFTResponse plftResponse) {
		this.plRequest = plRequest;
		this.plftRequest = plftRequest;
		this.plftResponse = plftResponse;
	}
	
	/**
	 * The three request fields are left null, so readers should check them before use.
	 */
	public DiagnosticsInfoComboRequest(String nullPtrErrorInfo) {
		this.nullPtrErrorInfo = nullPtrErrorInfo;
	}
}
