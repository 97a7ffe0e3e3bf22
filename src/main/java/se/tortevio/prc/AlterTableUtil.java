/*
 * Dumps one table's schema from the configured database by running mysqldump without data, then
 * rewrites each column definition line into an ALTER TABLE ... ADD COLUMN statement in a .sql file
 * named after the table in the database script folder. Column lines naming any entry of columnList
 * are left out of that file. The table name and column list come from a settings Altertable or a
 * RemoteAlterTable, and can be turned back into a RemoteAlterTable or an altertable XML element.
 * execute builds the arguments first because that step also sets dbName, which the file's USE line
 * needs.
 */
package se.tortevio.prc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.r3_3.remote.prc.RemoteAlterTable;
import se.tortevio.settings.Altertable;
import se.tortevio.settings.Column;
import se.tortevio.settings.DatabaseParameters;
import se.tortevio.util.ProcessExecutor;

public class AlterTableUtil extends PrcUtil{
 private static final Logger log = LogManager.getLogger(AlterTableUtil.class);
 private String tableName;
 private List<String> columnList; 
 /**
  * Null until getArgList runs inside execute.
  */
 private String dbName;
	
 /**
  * Keeps only the column names from the settings columns.
  */
 public AlterTableUtil(Altertable table) {
		this.tableName = table.getName();
		this.columnList = new ArrayList<String>();
		for (Column col : table.getColumn()) {
			this.columnList.add(col.getName());
		}
	}
 public AlterTableUtil(RemoteAlterTable remAltertable) {
	this.tableName = remAltertable.getTableName();
	this.columnList = remAltertable.getColumnList();
 }
public List<String> getColumnList() {
	return columnList;
}

 public void setColumnList(ArrayList<String> columnList) {
	this.columnList = columnList;
 }

public String getTableName() {
	return tableName;
}

public RemoteAlterTable getRemote() {
   return new RemoteAlterTable(tableName, columnList);
}

@Override
public boolean execute() {
	// Must run before the USE line is written, since it assigns dbName.
	List<String> argList = getArgList();
	ProcessExecutor processExecutor = new ProcessExecutor(getMysqldumpPath());
	processExecutor.setArg(argList);
	try {
		Process process2 = processExecutor.execute();
		String outputPath = getDBScriptPath() + getFileSep() + tableName + ".sql";
		// The folder is canonicalised and given a trailing separator, so a table name that climbs
		// out with ".." fails the check, and so does a sibling folder whose name merely starts
		// with the same text.
		String scriptDir = new java.io.File(getDBScriptPath()).getCanonicalPath();
		String scriptPrefix = scriptDir.endsWith(java.io.File.separator) ? scriptDir : scriptDir + java.io.File.separator;
		if (!new java.io.File(outputPath).getCanonicalPath().startsWith(scriptPrefix)) {
			throw new IOException("output path is outside the database script folder: " + outputPath);
		}
		
		// The dump is read to its end before waitFor, so mysqldump cannot stall on a full output
		// pipe.
		BufferedReader output = new BufferedReader(new InputStreamReader(process2.getInputStream()));
		String line = null;
		BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));
		writer.write("USE "+ dbName +";"+getLineSep());
		
		String filteredLine = null;
		while ((line = output.readLine()) != null) {
			filteredLine = filter(line);
			if (filteredLine != null){
				writer.write(filteredLine);
			}
		}
		output.close();
		writer.flush();
		writer.close();
		// A nonzero exit returns false, but the file has already been written by then.
		int exit = process2.waitFor();
		if (exit != 0) {
			log.error("E36531 : error in creating table "+ tableName +" in PRC, mysqldump exit " + exit);
			return false;
		}
	} catch (IOException e) {
		log.error("E36531 : error in creating table "+ tableName +" in PRC", e);
		return false;
	} catch (InterruptedException e) {
		// Restores the interrupt flag that the caught exception cleared.
		Thread.currentThread().interrupt();
		log.error("E36531 : error in creating table "+ tableName +" in PRC", e);
		return false;
	}
	return true;
}

/**
 * Returns null to drop a line. Example for table t: "`age` int DEFAULT NULL," gains the prefix and
 * ";", giving ",;" at the end, which the regex turns into "ALTER TABLE t ADD COLUMN `age` int
 * DEFAULT NULL ;".
 */
private String filter(String line) {
	// Skip comments
	final String SUFFIX = ";";
	if (line.startsWith("--") || line.startsWith("/*") || line.trim().isEmpty()){
		return null;
	}
	else if (!containsString(line,"ENGINE=MyISAM","ENGINE=InnoDB") && (containsString(line,"default","DEFAULT") || line.trim().startsWith("`"))){
		line = "ALTER TABLE " + tableName + " ADD COLUMN " + line;
		line = line + SUFFIX;
		line = line.replaceAll(",\\s*;$", " ;");
		line = removeExcludedColumns(line);
		return line;
	}
	else if (line.startsWith("CREATE TABLE") || containsString(line,"ENGINE=MyISAM","ENGINE=InnoDB","PRIMARY KEY","KEY `")){
		return null;
	}
	else {
		line = line + getLineSep();
		return line;
	}
}

/**
 * True if any given substring occurs; with no strings it returns false.
 */
private boolean containsString(String line, String...strings){
	for (String str : strings) {
	    if (line.indexOf(str) != -1) {
	        return true;
	    }
	}
	return false;
}

private String removeExcludedColumns(String line) {
	if (columnList != null && columnList.size() > 0) {
		for (String column : columnList) {
			// The match is exact and case-sensitive, on the name inside backticks.
			if (line.indexOf("`" + column + "`") > -1) {
				line = null;
				break;
			}
		}
	}
	if (line != null){
		line = line + getLineSep();
	}
	return line;
}

private List<String> getArgList() {
	List<String> argList = new ArrayList<String>();
	argList.add("--add-drop-table=false");
	argList.add("--no-data");
	argList.add("--no-create-info=false");
	DBConfigController dbController = DBConfigController.getSingleton();
	DatabaseParameters databaseParams = dbController.getDatabaseConfiguration().getDatabaseParameters();

	String dbAddress = databaseParams.getDatabaseAddress();
	String argCommand = "";
	for (String arg : argList) {
		argCommand += " " + arg;
	}

	// Removes every "//", so an address of "//dbhost" becomes "dbhost".
	dbAddress = dbAddress.replaceAll("//", "");

	argList.add("--host=" + dbAddress);
	argList.add("--port=" + databaseParams.getPort());
	argList.add("--user=" + databaseParams.getUser());
	argList.add("--password=" + databaseParams.getPassword());
	argList.add("--hex-blob");
	dbName = databaseParams.getDatabase();
	// Options come first, then the database and table names as positional arguments.
	argList.add(dbName);
	argList.add(tableName);

	return argList;
}

@Override
public String getXmlTag() {
	// Builds an indented altertable element with one self-closing column child per column name.
	StringBuffer buffer = new StringBuffer();
	buffer.append(indent(2));
	buffer.append("<altertable");
	buffer.append(getXmlAttr("name", tableName));
	buffer.append(">");
	buffer.append(getLineSep());
	for (String column : columnList) {
		buffer.append(indent(3));
		buffer.append("<column");
		buffer.append(getXmlAttr("name", column));
		buffer.append("/>");
		buffer.append(getLineSep());
	}
	buffer.append(indent(2));
	buffer.append("</altertable>");
	buffer.append(getLineSep());
	return buffer.toString();
}

}
