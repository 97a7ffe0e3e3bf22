/*
 * Sets up log4j2 at startup and keeps the last known log settings in memory, while LogFileParser
 * does the file reading and writing.
 */
package se.tortevio.log;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

import se.tortevio.server.LogSettings;

public class LogService {
	private static LogService singleton;

	private LogSettings logSettings;

	public LogService() {
		// Each construction replaces the static instance; getSingleton returns null until one
		// exists.
		singleton = this;
	}

	public static LogService getSingleton() {
		return singleton;
	}

	public void initialize() {
		// Both properties are read when their logging systems start, so they take effect only if
		// set before any logger is created.
		System.setProperty("log4j.configurationFile", "config" + File.separator + "log4j2.xml"); //$NON-NLS-1$ //$NON-NLS-2$

		System.setProperty("java.util.logging.manager","org.apache.logging.log4j.jul.LogManager");
		Logger.getRootLogger();
		
		LoggerContext ctx = (LoggerContext) LogManager.getContext(true);  
		Configuration cfg = ctx.getConfiguration();
		LoggerConfig logConfig = cfg.getLoggerConfig("");
		// Root keeps its level but loses all appenders; updateLoggers makes existing loggers see
		// the change.
		logConfig.getAppenderRefs().forEach(ref -> logConfig.removeAppender(ref.getRef()));
		ctx.updateLoggers(); // Causes all loggers to be updated
		
		LogFileParser parser = new LogFileParser();
		logSettings = parser.getLogSettings();
	}

	public boolean setLogSettings(LogSettings logSettings) {
		LogFileParser parser = new LogFileParser();
		// The cache takes the new settings before the write, so it holds them even when the write
		// returns false.
		this.logSettings = logSettings;
		return parser.setLogSettings(logSettings);
	}

	public LogSettings getLogSettings() {
		return logSettings;
	}

}
