/*
 * Builds a diagnostics snapshot of the running JVM, writes it as gzip-compressed, pretty-printed
 * JSON to a dated file in a diagnostics folder, and purges old snapshot files.
 * generateTransmissionDiagnostics first collects version maps, then stack traces and ThreadMXBean
 * info for each thread. It then suspends those threads while each GeneratesDiagnosticsInfo bean in
 * the Spring context adds its data, resumes them, and passes the result to writeJSON.
 * cleanOldEntries runs on its own and deletes files by creation time; the two share only the
 * folder and extension constants.
 */
package se.tortevio.bootloader.diagnostics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.general.ServerVersion;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.util.VersionUtilInternal;

@Service("DiagnosticsService")
public class DiagnosticsServiceImpl implements DiagnosticsServiceInternal {

	private static final Logger log = LogManager.getLogger(DiagnosticsServiceImpl.class);
	
	/**
	 * Lower-case substrings matched against lower-cased thread names; a matching thread is left
	 * out of the dump and is never suspended.
	 */
	private static final String [] thread_exclude = {"rebel", "gc daemon", "destroyjavavm" };
	
	/**
	 * Used both to name written files and to filter files to purge, so writing and purging stay in
	 * step.
	 */
	private static final String DIAGNOSTICS_EXT = "diz"; 					// Pricer Diagnostics info zip
	/**
	 * Relative path, so it resolves against the process working directory.
	 */
	private static final String DIAGNOSTICS_FOLDER = "./diagnostics_info";
	
	private final VersionUtilInternal versionUtil;
	private final ApplicationContext context;
	
	@Autowired
	public DiagnosticsServiceImpl(VersionUtilInternal versionUtil, ApplicationContext context) {
		this.versionUtil = versionUtil;
		this.context = context;
	}
	
	@Override
	public void generateTransmissionDiagnostics() {
		
		DiagnosticsInfo xDiagnosticsInfo = new DiagnosticsInfo();
		// Versions from the injected utility go in first, then the server and per-module versions
		// from getSystemVersion.
		xDiagnosticsInfo.addVersionInfo(versionUtil.getVersionInfo().getAllVersions());
		xDiagnosticsInfo.addVersionInfo(getSystemVersion());
		
		// Current threads
		Set<Thread> setCurrentThreads = Thread.getAllStackTraces().keySet();
		// Do not mess with the calling thread
		setCurrentThreads.remove(Thread.currentThread());
		
		// The calling thread is taken out above because suspending it would stop this method
		// before it could resume the others. Lower-casing makes the match ignore case, e.g. a
		// thread named 'GC Daemon' matches 'gc daemon'.
		for (Iterator<Thread> iterator = setCurrentThreads.iterator(); iterator.hasNext(); ) {
			Thread nextThread = iterator.next();
			for (String xThreadToExclude : thread_exclude) {
				if (nextThread.getName().toLowerCase().contains(xThreadToExclude)) {

					iterator.remove();
					log.debug("L44617 : Removing thread from suspension and handling: " + nextThread.getName());
				}
			}
		}
		
		// Map thread id to thread for quick lookup
		Map<Long, Thread> mThreadIDToThread = new HashMap<>();
		// ThreadMXBean results are keyed by thread id, so this index joins them back to Thread
		// objects.
		setCurrentThreads.forEach(thread -> {
			mThreadIDToThread.put(thread.getId(), thread);
		});
		
		// Threaddump
		ThreadMXBean oThreadMXBean = ManagementFactory.getThreadMXBean();
		// Locked monitors and ownable synchronizers are requested so generateThreadinfo can record
		// lock identity hashes.
		ThreadInfo [] arraySystemThreads = oThreadMXBean.getThreadInfo(oThreadMXBean.getAllThreadIds(), true, true);
		
		Map<Thread, ThreadInfo> mapThreadInfo = new HashMap<>();
		for (ThreadInfo nextThreadInfo : arraySystemThreads) {
			Thread threadToFind = mThreadIDToThread.get(nextThreadInfo.getThreadId());
			// Excluded threads, including the caller, have no entry in the id map and are dropped
			// here.
			if (threadToFind != null) {
				mapThreadInfo.put(threadToFind, nextThreadInfo);
			}
		}
		
		// Fix the stacktraces and ThreadInfo 
		setCurrentThreads.forEach(thread -> {
			// Traces and thread info are captured before suspension, so they show the threads
			// while still running.
			generateStackTraces(xDiagnosticsInfo, thread);
			generateThreadinfo(xDiagnosticsInfo, thread, mapThreadInfo.get(thread));
		});
		
		try {
			setCurrentThreads.forEach(thread -> {
				// A SecurityException ends the loop at the failing thread; threads suspended
				// before it are still resumed in the finally block below.
				thread.suspend();
			});
		}
		catch (SecurityException e) {
			log.error("L44615 : Diag: Unable to suspend thread: " + e.getMessage(), e);
		}
		
		// Add diagnostics info
		Map<String, GeneratesDiagnosticsInfo> componentGeneratesDiagnosticsInfoMap = context
				.getBeansOfType(GeneratesDiagnosticsInfo.class);
		// Contributors run while the other threads are suspended, so the state they read is not
		// changed by those threads meanwhile.
		try {
			for (GeneratesDiagnosticsInfo generatesDiagnosticsInfo : componentGeneratesDiagnosticsInfoMap.values()) {
				generatesDiagnosticsInfo.addDiagnosticsInfo(xDiagnosticsInfo);
			}
		}
		finally {
			// Resuming in finally means a contributor that throws cannot leave threads suspended;
			// the exception then propagates and no file is written.
			try {
				setCurrentThreads.forEach(thread -> {
					thread.resume();
				});
			}
			catch (SecurityException e) {
				log.error("L44616 : Diag: Unable to resume thread: " + e.getMessage(), e);
			}
		}
		// Reached only when all contributors returned normally.
		writeJSON(xDiagnosticsInfo);
	}
	
	@Override
	public void cleanOldEntries(int numberOfDays) {
		
		File diagnosticsFolderFile = new File(DIAGNOSTICS_FOLDER);
		if (!diagnosticsFolderFile.exists()) { // nothing to purge
			return;
		}
		File[] diagnosticFiles = diagnosticsFolderFile
				.listFiles((dir, name) -> name.toLowerCase().endsWith(DIAGNOSTICS_EXT.toLowerCase()));
		// listFiles returns null when the path is not a directory or cannot be read.
		if (diagnosticFiles == null) { // no files to purge
			return;
		}
		for (File diagnosticFile : diagnosticFiles) {
			BasicFileAttributes attrs;
			try {
				// Links are not followed, so a symbolic link's own creation time is read.
				attrs = Files.readAttributes(diagnosticFile.toPath(), BasicFileAttributes.class,
						LinkOption.NOFOLLOW_LINKS);
				long creationTime = attrs.creationTime().toMillis();
				// The cutoff is now minus the retention period. For numberOfDays 7 that is
				// 604,800,000 ms before now, so a file created 8 days ago is deleted and one
				// created 6 days ago stays. With zero days, each file created before this moment
				// is deleted.
				if (creationTime < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(numberOfDays)) {
					// outside of retention period => purge
					boolean deleted = diagnosticFile.delete();
					if (!deleted) {
						log.warn("L44628 : Unable to delete old diagnostics file {}", diagnosticFile.toString());
					}
				}
			} catch (IOException e) {
				// A file whose attributes cannot be read is skipped, and the remaining files are
				// still processed.
				log.warn("L44627 : Unable to read attributes for {}", diagnosticFile.toString());
				// ignore, nothing to do
				continue;
			}
		}
	}

	/**
	 * Formats one thread's stack as one frame per line, recorded under the thread's name.
	 */
	private void generateStackTraces(DiagnosticsInfo xDiagnosticsInfo, Thread oThread) {
		StringBuffer xStringBuffer = new StringBuffer();

		StackTraceElement [] traceElements = oThread.getStackTrace();
		// Generate trace 
		for (StackTraceElement nextTrace : traceElements) {
			xStringBuffer.append(nextTrace.toString());
			xStringBuffer.append("\n");
		}
		xDiagnosticsInfo.addStackTrace(oThread.getName(), xStringBuffer.toString());
	}
	
	private void generateThreadinfo(DiagnosticsInfo xDiagnosticsInfo, Thread oThread, ThreadInfo oThreadInfo) {
		
		// No ThreadInfo means the thread had no match in the id lookup, so only its stack trace
		// was recorded for it.
		if (oThreadInfo == null) {
			return;
		}
		
		try {

			// Identity hash codes of held synchronizers let a lock owner be matched to threads
			// shown waiting on the same lock in the full string.
			LockInfo [] arrayLockInfo = oThreadInfo.getLockedSynchronizers();
			DiagnosticsInfoThreadInfo xDiagInfo = new DiagnosticsInfoThreadInfo();
			xDiagInfo.setFullString(oThreadInfo.toString());
			
			if (arrayLockInfo != null) {
				for (LockInfo nextLockInfo : arrayLockInfo) {
					xDiagInfo.addIdHashCodes(nextLockInfo.getIdentityHashCode());
				}			
			}
			xDiagnosticsInfo.addStackThreadInfo(oThread.getName(), xDiagInfo);
			
		} catch (RuntimeException e) {
			
			// Had some issue producing thread info, make sure we get the stack trace
			xDiagnosticsInfo.addStackThreadInfo(oThread.getName(), new DiagnosticsInfoThreadInfo(ExceptionUtils.getFullStackTrace(e)));
		}
	}

	private void writeJSON(DiagnosticsInfo xDiagnosticlsInfo) {
		Path folderPath = Paths.get(DIAGNOSTICS_FOLDER);
		
		if (!folderPath.toFile().exists()) {
			log.debug("L44624 : Diagnostics info folder does not exist, creating.");
			// The folder is created on demand; if that fails, the snapshot is dropped with only a
			// warning.
			if (!folderPath.toFile().mkdirs()) { // Creates the folder
				log.warn("L44625 : Unable to create diagnostics folder.");
				return;
			}
		}
		
		// Two calls that get the same date suffix write the same file, and TRUNCATE_EXISTING makes
		// the later one replace the earlier.
		String sFileName = "diagnostics-" + FileDirUtils.getFileDateSuffix() + "." + DIAGNOSTICS_EXT;
		Path fileFullPath = Paths.get(folderPath.toString(), sFileName);
		try {
		    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
		    	
		    	ObjectMapper objectMapper = new ObjectMapper();
		    	// Beans with no serializable properties are written as empty objects instead of
		    	// failing the whole snapshot.
		    	objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		    	ObjectWriter xObjectWriter = objectMapper.writerWithDefaultPrettyPrinter();
		    	// The gzip stream must be closed before out.toByteArray() because closing writes
		    	// the gzip trailer; reading earlier would give a truncated archive.
		    	try (OutputStream oGzipOut = new GZIPOutputStream(out);) {
		    		xObjectWriter.writeValue(oGzipOut, xDiagnosticlsInfo);
		    		oGzipOut.flush();
		    	}
		        out.flush();
		        
		        try {
					// The compressed snapshot is buffered in memory and written in a single call.
					Files.write(fileFullPath, out.toByteArray(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
				} catch (IOException e) {
					log.warn("L44626 : Unable to write diagnostics info, reason: " + e.getMessage(), e);
				}
		    }
		} catch (IOException e) {
			log.warn("L44618 : Error when generating json: " + e.getMessage(), e);
		}
	}
	
	private Map<String, String> getSystemVersion() {
		Map <String, String> systemVersionInMap = new HashMap<>();

		// Fixed labels and module names share one map, so a module named like a label replaces
		// that entry.
		ServerVersion oServerVersion = VersionParser.getServerVersion();
		if (oServerVersion != null) {
			systemVersionInMap.put("Server version", oServerVersion.toString());
		} else {
			systemVersionInMap.put("Server version", "Not availble.");
		}

		List<VersionEntry> listOfAllVersions = JarVersionParser.getVersions();
		// A null or empty module list yields one placeholder entry instead of per-module lines.
		if ((listOfAllVersions == null) || listOfAllVersions.isEmpty()) {
			systemVersionInMap.put("Server version per module", "Not availble.");
		} else {
			
			for (VersionEntry nextEntry : listOfAllVersions) {
				systemVersionInMap.put(nextEntry.getModule(), nextEntry.getVersion());
			}
		}
		return systemVersionInMap;
	}
}
