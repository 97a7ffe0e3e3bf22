/*
 * Holds one table's dump settings, a name plus drop, data and create-table flags, copied from
 * either a settings Table or a RemoteTable, and turns them back into a RemoteTable or an XML tag.
 * execute runs mysqldump for that single table and writes the output to "<name>.sql" in the
 * database script folder, after a USE line. getArgList must run before that USE line is written,
 * because it is what sets dbName. Standard output is copied through filter first, then standard
 * error is read, and the exit code decides the result.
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
import se.tortevio.r3_3.remote.prc.RemoteTable;
import se.tortevio.settings.DatabaseParameters;
import se.tortevio.settings.Table;
import se.tortevio.util.ProcessExecutor;

/**
 * Helpers such as getMysqldumpPath, getDBScriptPath, getFileSep, getLineSep, indent and getXmlAttr
 * come from PrcUtil.
 */
public class TableUtil extends PrcUtil {
    private static final Logger log = LogManager.getLogger(TableUtil.class);

    private String name;
    private boolean isDropTable;
    private boolean isData;
    private boolean isCreateTable;
    /**
     * Filled only by getArgList, so it stays null until execute has run.
     */
    private String dbName;

    public TableUtil(Table table) {
        name = table.getName();
        isDropTable = table.getDroptable();
        isData = table.getData();
        isCreateTable = table.getCreatetable();
    }

    public TableUtil(RemoteTable table) {
        name = table.getName();
        isDropTable = table.isDropTable();
        isData = table.isData();
        isCreateTable = table.isCreateTable();
    }

    public String getName() {
        return name;
    }

    public boolean isDropTable() {
        return isDropTable;
    }

    public boolean isData() {
        return isData;
    }

    public boolean isCreateTable() {
        return isCreateTable;
    }

    public RemoteTable getRemote() {
        return new RemoteTable(name, isDropTable, isData, isCreateTable);
    }

    /**
     * Dumps the current table mysql database
     */
    @Override
    public boolean execute() {
        // Runs first because it also stores dbName, which the USE line below needs.
        List<String> argList = getArgList();
        ProcessExecutor pe = new ProcessExecutor(getMysqldumpPath());
        pe.setArg(argList);

        try {
            Process proc = pe.execute();
            // A table named item is written to <script folder><separator>item.sql, replacing any
            // file of that name.
            String filename = name + ".sql";
            String path = getDBScriptPath() + getFileSep() + filename;

            BufferedReader isr = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedWriter bw = new BufferedWriter(new FileWriter(path));

            // where the table dump is made i.e inside which scheme should the table be added
            bw.write("USE " + dbName + ";" + getLineSep());

            String newLn = null;

            // filter returns null for comment and blank lines, so those are skipped and only
            // statements reach the file.
            while ((newLn = isr.readLine()) != null) {
                newLn = filter(newLn);
                if (newLn != null) {
                    bw.write(newLn + getLineSep());
                }
            }
            isr.close();
            bw.flush();
            bw.close();

            // Standard error is read only after standard output has ended; its text is kept for
            // the failure log.
            BufferedReader esr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            StringBuilder err = new StringBuilder();
            String errLn;
            while ((errLn = esr.readLine()) != null) {
                err.append(errLn).append(getLineSep());
            }
            esr.close();
            // The exit code decides success: any non-zero value logs the collected error text and
            // returns false.
            int exit = proc.waitFor();
            if (exit != 0) {
                log.error("E36534 : error in creating table " + name + " in PRC, mysqldump exit " + exit + ": " + err);
                return false;
            }

            log.debug("D36530 : created table " + name + " in PRC");
            return true;
        } catch (IOException e) {
            log.error("E36534 : error in creating table " + name + " in PRC", e);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared so callers can still see it.
            Thread.currentThread().interrupt();
            log.error("E36534 : error in creating table " + name + " in PRC", e);
            return false;
        }
    }

    /**
     * Generates the list or parameters for mysqldump
     */
    private List<String> getArgList() {
        List<String> list = new ArrayList<String>();

        // Each flag maps to an explicit on or off option; for example drop=true, data=false,
        // create=true gives --add-drop-table, --no-data, --no-create-info=false.
        if (isDropTable) {
            list.add("--add-drop-table");
        } else {
            list.add("--add-drop-table=false");
        }

        if(isData){
            list.add("--no-data=false");
            list.add("--complete-insert");
        }else{
            list.add("--no-data");
        }

        if (isCreateTable) {
            list.add("--no-create-info=false");
        } else {
            list.add("--no-create-info");
        }

        DatabaseParameters dp = DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseParameters();

        String host = dp.getDatabaseAddress();
        String params = "";
        for (String s : list) {
            params = params + " " + s;
        }

        // Removes every "//" from the configured address, so "//dbhost" becomes "dbhost".
        host = host.replaceAll("//", "");
        list.add("--host=" + host);
        list.add("--port=" + dp.getPort());
        list.add("--user=" + dp.getUser());
        list.add("--password=" + dp.getPassword());
        list.add("--hex-blob");

        dbName = dp.getDatabase();

        // Database then table as the last two arguments limits the dump to this one table.
        list.add(dbName);
        list.add(name);

        return list;
    }

    @Override
    public String getXmlTag() {
        StringBuffer retStr = new StringBuffer();
        retStr.append(indent(2));
        retStr.append("<table" + getXmlAttr("name", name));
        // Each flag is written in one direction only: droptable and data when true, createtable
        // when false, so a table with all three false gets just the name and createtable
        // attributes.
        if (isDropTable)
            retStr.append(getXmlAttr("droptable", "true"));
        if (!isCreateTable)
            retStr.append(getXmlAttr("createtable", "false"));
        if (isData)
            retStr.append(getXmlAttr("data", "true"));

        retStr.append("/>");
        retStr.append(getLineSep());

        return retStr.toString();
    }

    // in order to remove komments line from the table dumps
    private String filter(String str) {
        if (!str.startsWith("--") && !str.startsWith("/*") && !str.trim().isEmpty()) {
            return str + getLineSep();
        } else
            return null;
    }
}
