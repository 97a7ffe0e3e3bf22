/*
 * Writes a SQL script for one table by running the mysqldump executable found by getMysqldumpPath
 * and copying its filtered output into a file under the script folder of baseFolder. getArgList
 * turns the table's drop, data and create flags and the configured connection settings into dump
 * options, and it also stores dbName, which writeTable reads afterwards for the USE header. The
 * script is wrapped in statements that turn foreign key checks off and back on, and a failed dump
 * deletes the file and logs the tool's error output.
 */
package se.tortevio.prc_new;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.settings.DatabaseParameters;
import se.tortevio.util.ProcessExecutor;

public class TableCreateUtil extends PrcCreateUtil {

	private static final Logger log = LogManager.getLogger(TableCreateUtil.class);
	/**
	 * Set only by getArgList and read by writeTable's USE line, so it stays null until getArgList
	 * has run.
	 */
	private String dbName;
	protected Table table;
	private boolean isSingleTable;
	private final String baseFolder;

	public TableCreateUtil(Table table, String baseFolder) {
		this.table = table;
		this.isSingleTable = true;
		this.baseFolder = baseFolder;
	}

	/**
	 * Both branches return true, so a failed dump shows up only in the log.
	 */
	public boolean run() {
		if (isSingleTable)
			writeTable(table);
		else
			return true;
		return true;
	}

	private void writeTable(Table table) {
		// This call must come before the header is written, because it is what assigns dbName.
		List<String> argList = getArgList(table);
		ProcessExecutor processExecutor = new ProcessExecutor(getMysqldumpPath());
		processExecutor.setArg(argList);
		try {
			Process process = processExecutor.execute();
			// Spaces in the table name become _AND_, so a table named "order items" is written to
			// order_AND_items.sql.
			String fileNameSuffix = getDBScriptPath(baseFolder) + File.separator
					+ table.getName().replace(" ", "_AND_") + ".sql";

			// The dump's standard output is read line by line while the process is still running,
			// and any line for which filter returns null is dropped.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					BufferedWriter writer = new BufferedWriter(new FileWriter(fileNameSuffix))) {
				writer.write("USE " + dbName + ";" + getLineSep());
				// With checks off, tables can be dropped, created and filled in any order when the
				// script runs, and the last line turns them back on.
				writer.write("SET FOREIGN_KEY_CHECKS=0;" + getLineSep());
				String line;
				while ((line = reader.readLine()) != null) {
					String data = filter(line, table);
					if (data != null)
						writer.write(data);
				}
				writer.write("SET FOREIGN_KEY_CHECKS=1;" + getLineSep());
			}
			int exitCode;
			try {
				// The process is awaited only after its output is fully read. If the thread is
				// interrupted, the interrupt flag is restored, the process is killed, and the run
				// counts as failed with code -1.
				exitCode = process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				process.destroy();
				exitCode = -1;
			}
			if (exitCode != 0) {
				StringBuilder err = new StringBuilder();
				try (BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
					String errLine;
					while ((errLine = errReader.readLine()) != null)
						err.append(errLine).append(getLineSep());
				}
				// Removing the partial script means a failed dump leaves no file behind.
				new File(fileNameSuffix).delete();
				log.error("E36567 : error in creating table {} in PRC, exit code {}: {}", table.getName(), exitCode,
						err);
				return;
			}
			log.debug("D36566 : created table {} in PRC", table.getName());
		} catch (IOException e) {
			log.error("E36567 : error in creating table {} in PRC", table.getName(), e);
		}
	}

	private List<String> getArgList(Table table) {
		List<String> argList = new ArrayList<>();

		// The other options follow the same pattern: for example, isData false and isCreatetable
		// true give --no-data and leave CREATE statements only.
		if (table.isDroptable())
			argList.add("--add-drop-table");
		else
			argList.add("--add-drop-table=false");

		if (table.isData()) {
			argList.add("--no-data=false");
			argList.add("--complete-insert");
			// REPLACE rows: a row of the store with the same key gives way to the PRC's row.
			argList.add("--replace");
		} else
			argList.add("--no-data");

		if (!table.isCreatetable())
			argList.add("--no-create-info");

		DatabaseParameters dbParams = DBConfigController.getSingleton().getDatabaseConfiguration()
				.getDatabaseParameters();
		// Removes every "//" from the configured address, so "//dbhost" becomes "dbhost".
		String host = dbParams.getDatabaseAddress().replaceAll("//", "");
		argList.add("--host=" + host);
		argList.add("--port=" + dbParams.getPort());
		argList.add("--user=" + dbParams.getUser());
		argList.add("--password=" + dbParams.getPassword());
		argList.add("--hex-blob");
		// One statement per row, with binary columns written as hex.
		argList.add("--extended-insert=false");

		dbName = dbParams.getDatabase();
		// The database and table names come last, as positional arguments after all the options.
		argList.add(dbName);
		argList.add(table.getName());

		return argList;
	}

}
