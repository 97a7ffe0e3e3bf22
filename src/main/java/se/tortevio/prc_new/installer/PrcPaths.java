package se.tortevio.prc_new.installer;

import java.io.File;

/**
 * Contains the different file paths of the files that are included in the PRC archive
 *
 */
public class PrcPaths {

	/**
	 * These paths are relative to the archive root and use the platform separator, so they are
	 * file-system paths, not fixed archive entry names.
	 */
	public static final String TEXTADAPTER_DATA		= "TableData" + File.separator + "TextAdapter.json";
	public static final String WEBUICONFIG_DATA		= "TableData" + File.separator + "WebUIConfig.json";
	public static final String SCHEDULED_JOBS 		= "TableData" + File.separator + "ScheduledJobs.json";
	public static final String DELETED_SCHEDULED_JOBS = "TableData" + File.separator + "DeletedScheduledJobs.json";
}
