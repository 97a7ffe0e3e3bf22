/*
 * Collects a serializable snapshot of diagnostics: stack traces and thread details by key, version
 * strings, license features and several per-service detail objects. Lombok's @Data generates the
 * accessors, equals, hashCode and toString. The maps and the list start empty, so the add methods
 * can merge into them without null checks, while the service fields stay null until set.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import se.tortevio.license.LicenseFeatureInfo;

@Data
public class DiagnosticsInfo implements Serializable {
	
	private DiagnosticsInfoTime generatedAt = new DiagnosticsInfoTime();
	private Map<String, String> stacktraces = new HashMap<>();
	private Map<String, DiagnosticsInfoThreadInfo> threadInfos = new HashMap<>();	
	private Map<String, String> versionInfo = new HashMap<>(); 
	private DiagnosticsInfoTransmissionRequestService transmissionRequestService;
	private List<LicenseFeatureInfo> licenseInfo = new ArrayList<>();
	private DiagnosticsInfoTransmissionScheduler transmissionScheduler;
	private DiagnosticsInfoPLRequestQueue requestQueue;
	private DiagnosticsInfoPLGeneratorQueue generatorQueue;
	private DiagnosticsInfoPLLifeCycleService lifeCycleService;
	private DiagnosticsInfoTrxGroupService trxGroupService;

	public void addStackTrace(String traceKey, String traceValue) {
		// Reusing a key replaces the earlier trace rather than keeping both.
		stacktraces.put(traceKey, traceValue);
	}
	
	public void addStackThreadInfo(String infoKey, DiagnosticsInfoThreadInfo threadInfo) {
		threadInfos.put(infoKey, threadInfo);
	}	
	
	public void addVersionInfo(Map<String, String> versionInfo) {
		// Entries are copied into the existing map, and a key already present takes the incoming
		// value.
		this.versionInfo.putAll(versionInfo);
	}
	
	public void addLicenseInfo(Collection<LicenseFeatureInfo> licenseInfo) {
		// Features already present are not filtered, so adding the same collection twice
		// duplicates them.
		this.licenseInfo.addAll(licenseInfo);
	}
}
