/*
 * Dumps the whole configured MySQL database with mysqldump into "database.sql" under the "Database
 * Scripts" folder of a given base folder. The constructor reads the connection settings once; dump
 * builds the arguments, runs the process and writes a script that selects the database, turns off
 * foreign key checks, drops each table the database holds at that moment, appends the raw dump and
 * turns the checks back on. A non-zero exit deletes the script.
 */
package se.tortevio.prc_new;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.settings.DatabaseParameters;
import se.tortevio.util.ProcessExecutor;

public class DatabaseDumpUtil extends PrcCreateUtil {

    private static final Logger log = LogManager.getLogger(DatabaseDumpUtil.class);

  // database fields
  private String name;
  private String host;
  private int port;
  private String user;
  private String password;
  
  private File baseFolder;
  private String filename = "database.sql";

  public DatabaseDumpUtil(File baseFolder) {
    super();

    DatabaseParameters dp = DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseParameters();

    name = dp.getDatabase();
    host = dp.getDatabaseAddress().replaceAll("//", "");
    port = dp.getPort();
    user = dp.getUser();
    password = dp.getPassword();

    this.baseFolder = baseFolder;
  }

  /**
   * Dumps the current database mysql database
   */
  
  public boolean dump() {

    List<String> argList = getArgList();
    ProcessExecutor pe = new ProcessExecutor(getMysqldumpPath());
    pe.setArg(argList);

    // With base folder /tmp/prc the script goes to /tmp/prc/Database Scripts/database.sql.
    String path = getDBScriptPath(baseFolder.getAbsolutePath()) + File.separator + filename;

    try {
      Process proc = pe.execute();

      // The resources close before waitFor, so the file is complete when the exit code is checked.
      try (BufferedReader isr = new BufferedReader(new InputStreamReader(proc.getInputStream()));
          Writer w = new FileWriter(path);
          BufferedWriter bw = new BufferedWriter(w);) {

        // where the table dump is made i.e inside which scheme should the table be added
        bw.write("USE " + name + ";" + getLineSep());

        // drop every existing table before the dump is restored
        bw.write("SET FOREIGN_KEY_CHECKS=0;" + getLineSep());
        // The table list comes from the live database at dump time, not from the dump output.
        for (String table : new QueryExecutor().getDatabaseTables()) {
          bw.write("DROP TABLE IF EXISTS `" + name + "`." + "`" + table + "`" + ";" + getLineSep());
        }

        String newLn = null;
        // Unlike the per-table dump, lines are copied as they are, comments included.
        while ((newLn = isr.readLine()) != null) {
          bw.write(newLn + getLineSep());
        }

        bw.write("SET FOREIGN_KEY_CHECKS=1;" + getLineSep());

      }

      int exitCode = proc.waitFor();
      if (exitCode != 0) {
        // The file then holds the DROP statements without the dump, so it must not reach the PRC.
        new File(path).delete();
        log.error("E80087 : error in creating table " + path + " in PRC, mysqldump exit code " + exitCode);
        return false;
      }

      log.debug("D80096 : created dump " + path + " in PRC");
      return true;
    } catch (IOException e) {
      log.error("E80087 : error in creating table " + path + " in PRC", e);
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      log.error("E80087 : error in creating table " + path + " in PRC", e);
      return false;
    }
  }

  /**
   * Generates the list or parameters for mysqldump
   */
  private List<String> getArgList() {
    List<String> list = new ArrayList<String>();

    // Every row is dumped, one INSERT per row with column names, because of --complete-insert here
    // and --extended-insert=false below.
    list.add("--no-data=false");
    list.add("--complete-insert");

    // --single-transaction with --skip-lock-tables dumps transactional tables from one consistent
    // snapshot without table locks.
    addNoLockingSingleTransactionParams(list);

    host = host.replaceAll("//", "");
    list.add("--host=" + host);
    list.add("--port=" + port);
    list.add("--user=" + user);
    list.add("--password=" + password);
    list.add("--hex-blob");
    list.add("--extended-insert=false");

    // Only the database name is given, so every table in it is dumped.
    list.add(name);

    return list;
  }

  private void addNoLockingSingleTransactionParams(List<String> list) {
    list.add("--skip-lock-tables");
    list.add("--single-transaction");
  }
}
