/*
 * Base type for the steps that build a PRC archive: each subclass does its work in execute,
 * reporting success as a boolean, and describes itself in getXmlTag. The shared helpers fix the
 * folder layout below the user directory (prc with its config and work folders, the prcfolders.prc
 * skeleton and the work folder's Database Scripts folder) and locate mysqldump.exe in the database
 * backup's binary folder.
 */
package se.tortevio.prc;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.dbaccess.DBConfigController;

public abstract class PrcUtil {
	public abstract boolean execute();
	public abstract String getXmlTag();
	
	protected String getMysqldumpPath() {
		DBConfigController dbController = DBConfigController.getSingleton();
		return dbController.getDatabaseConfiguration().getDatabaseBackup().getMysqlbinpath()
				+ getFileSep() + "mysqldump.exe";
	}

	public String getUserDir(){
		return FileDirUtils.getUserDir();
	}

	public String getFileSep() {
		return FileDirUtils.getFileSep();
	}

	public String getPrcBaseFolder() {
		return getUserDir() + getFileSep() + "prc";
	}

	public String getPrcConfigFolder() {
		return getPrcBaseFolder() + getFileSep() + "config";
	}

	public String getPrcWorkFolder(){
		return getPrcBaseFolder() + getFileSep() + "work";
	}
	
	public String getPrcSkeletonPath(){
		return getPrcBaseFolder() + getFileSep() + "prcfolders.prc";
	}

	public String getDBScriptPath() {
		return getPrcWorkFolder() + getFileSep() + "Database Scripts" ;
	}
	
	/**
	 * The value is inserted as given between quotes, with a space on each side, e.g. (name, t1)
	 * gives ` name="t1" `.
	 */
	protected String getXmlAttr(String attr, String value){
		return " " + attr + "=\"" + value + "\" ";
	}
	
	protected String getLineSep(){
		return System.getProperty("line.separator");
	}
	
	/**
	 * Example: indent(2) returns two tab characters.
	 */
	protected String indent(int numberOfTabs) {
        StringBuilder tabs = new StringBuilder("");
        for (int i = 0; i < numberOfTabs; i++) {
            tabs.append("\t");
        }
        return tabs.toString();
    }
}
