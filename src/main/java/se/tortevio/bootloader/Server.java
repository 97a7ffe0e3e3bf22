/*
 * Starts the server in one of two modes chosen from the arguments and a marker file: a PRC run
 * that boots a reduced Spring context, installs the given PRC file and exits with 0 or 1, or the
 * normal run that builds the full context and calls BootStrap.bootStrapServer. Both modes clear
 * the temp folder first and publish the context through PricerApplicationContextHolder before
 * fetching any bean. Initialization failures end the process with 99 for InitializationException
 * and 98 for any other Throwable. shutdown releases the DB connection manager, then exits with 0.
 */
package se.tortevio.bootloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.log.LogService;
import se.tortevio.prc_new.PrcService;
import se.tortevio.prc_new.PrcServiceInternal;
import se.tortevio.util.CheckService;
import se.tortevio.util.OperatingSystemUtil;

/**
 * The main class using Spring to bootstrap the server.
 */
public final class Server {

    /**
     * As args[1] this flag means no PRC path was given; as args[2] it marks the PRC install as
     * part of a new installation.
     */
    public static final String NEW_INSTALLATION_FLAG = "new_installation";

    private Server() { // Prevent instantiation
    }

    public static void main(String[] args) { // NOSONAR: allow ClassLoader fallout
        // Example: {"prc","update.prc"} gives true, {"prc","new_installation"} gives false, and
        // {"prc"} gives false because args[1] does not exist; "prc" is matched ignoring case.
        boolean runPRC = args.length > 1 && args[0].equalsIgnoreCase("prc")
                && !args[1].equals(NEW_INSTALLATION_FLAG);

        LogService service = new LogService();
        service.initialize();
        Logger log = LogManager.getLogger(Server.class);

        log.info("L00001 : Starting the pricer server.");

        // Runs after logging is initialized so the delay can be logged, and before any Spring
        // context is created.
        delayStartForTestAutomation(log);

        try {
            ApplicationContext ctx;
            // The marker file alone also selects PRC mode, even when no arguments are given.
            if (runPRC || PrcService.AUTO_STARTED_PRC_FILE.exists()) {
                log.info("L46429 : PRC Command found");
                // Prevent running multiple instances on the same machine
                if (!OperatingSystemUtil.isCentralizedSolution()) {
                    boolean serviceRunning;
                    if (OperatingSystemUtil.isWindows()) {
                        serviceRunning = CheckService.isServiceRunningWindows("PricerServer");
                    } else if (OperatingSystemUtil.isLinux()) {
                        serviceRunning = CheckService.isServiceRunningLinux("PricerServer");
                    } else if (OperatingSystemUtil.isMacOs()) {
                        // implement isServiceRunning if needed
                        serviceRunning = false;
                    } else {
                        throw new IllegalStateException("Unknown operating system");
                    }
                    if (serviceRunning) {
                        log.warn("L46349 : Pricer Server Instance is already started, exiting.");
                        System.out.println("Pricer Server Instance is already started, exiting.");
                        System.exit(1);
                    }
                }
                // Clearing temp before the context is built means no bean sees files left from an
                // earlier run.
                cleanTempFolder();
                String prcFilePath;
                // The marker file wins over args[1]; args[1] is read only when runPRC is true,
                // which guarantees args.length > 1, and deleteOnExit removes the marker when the
                // JVM exits normally, including through System.exit.
                if (PrcService.AUTO_STARTED_PRC_FILE.exists()) {
                    PrcService.AUTO_STARTED_PRC_FILE.deleteOnExit();
                    prcFilePath = PrcService.AUTO_STARTED_PRC_FILE.getPath();
                } else {
                    prcFilePath = args[1];
                }
                // new_installation counts here only as the third argument.
                boolean newInstallation = args.length > 2
                        && NEW_INSTALLATION_FLAG.equals(args[2]);
                ctx = new AnnotationConfigApplicationContext(AppConfigPrc.class);
                // The holder is set before bootStrapServerPrc, so code run during bootstrap that
                // goes through PricerApplicationContextHolder finds the context rather than null.
                PricerApplicationContextHolder.setContext(ctx);
                BootStrap b = ctx.getBean(BootStrap.class);
                b.bootStrapServerPrc();

                // Change logging to use console appender

                File configLocation = new File(
                        R3ServerFileUtil.R3Folder.CONFIG.getAbsolutePath() + File.separator + "log4j2-console.xml");
                // Switching the log configuration after bootstrap sends the install's messages
                // through log4j2-console.xml in the CONFIG folder.
                LoggerContext.getContext().setConfigLocation(configLocation.toURI());

                // The install result decides the exit code: 0 after success, 1 after failure.
                if (ctx.getBean(PrcServiceInternal.class).install(prcFilePath, newInstallation)) {
                    File prcFile = new File(prcFilePath);
                    boolean backup = false;
                    try (JarFile prc = new JarFile(prcFilePath)) {
                        // backup is true only when the manifest's Prc-Type is exactly BACKUP; an
                        // IOException leaves it false.
                        backup = "BACKUP"
                                .equals(prc.getManifest().getMainAttributes().getValue("Prc-Type"));
                    } catch (IOException e) {
                        log.error("L46766 : Error when reading prc file.", e);
                    }
                    // PostInstallerConfig.json is removed only for a backup PRC installed in a new
                    // installation while the file still exists, and the log line appears only if
                    // the delete succeeded.
                    if (prcFile.exists() && newInstallation && backup) {
                        File config = R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.CONFIG,
                                "PostInstallerConfig.json");
                        if (config.exists()) {
                            if (config.delete()) {
                                log.info(
                                        "L46765 : Ignoring basestations in new installations since a prc was given ");
                            }
                        }
                    }
                    log.info("L46426 : PRC Update successful");
                    System.exit(0);
                } else {
                    log.warn("L46428 : PRC Update Failed!");
                    System.exit(1);
                }

            } else {
                cleanTempFolder();
                ctx = new AnnotationConfigApplicationContext(AppConfig.class);
                PricerApplicationContextHolder.setContext(ctx);

                log.info("I37004 : Default locale: {}, charset: {}", Locale.getDefault(Locale.Category.FORMAT),
                        Charset.defaultCharset());

                BootStrap boot = ctx.getBean(BootStrap.class);
                // main returns after bootStrapServer returns; unlike PRC mode, this path has no
                // System.exit.
                boot.bootStrapServer();

            }

        } catch (InitializationException e) {
            log.error("E36056 : Fatal exception while initializing", e);
            System.err.println("Exception caught while initializing the system. "
                    + "The server is exiting. Message: " + e.getMessage());
            e.printStackTrace();
            // 99 separates InitializationException from the 98 used for every other Throwable.
            System.exit(99);
        } catch (Throwable e) { // NOSONAR: propagate any throwable
            // Logging is guarded because the failure may come from logging itself; the stderr
            // message and exit 98 still follow.
            try {
                log.error("E38140 : Fatal exception while initializing", e);
            } catch (Throwable logE) { // NOSONAR
                // silent if logging itself throws an exception
            }
            System.err.println("Error, Exception caught while initializing the system. "
                    + "The server is exiting. Message: " + e.getMessage());
            e.printStackTrace();
            System.exit(98);
        }

    }

    /*
     * Test automation rely on that the server can be started and stopped, which can be a problem during DB reset since
     * the server writes to the DB while starting
     */
    private static void delayStartForTestAutomation(Logger log) {
        // If PRICER_HOME is unset, getenv returns null and the path starts with "null/test/",
        // which normally does not exist, so the method returns at once.
        Path path = Paths.get(System.getenv("PRICER_HOME") + "/test/" + "DelayServerStartSeconds.txt");
        File file = new File(path.toString());

        if (!file.exists()) {
            return;
        }

        int secondsDelay = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line counts; an empty file gives a null line, parseInt(null) throws
            // NumberFormatException and the delay stays 0, as it does for text like "abc".
            String i = reader.readLine();
            secondsDelay = Integer.parseInt(i);
        } catch (IOException | NumberFormatException e) {
            // Nothing bad happened, continue
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Nothing bad happened, continue
            }
        }

        if (secondsDelay > 0) {
            log.info(
                    "L46433 : Init: Delaying start of server to allow test automation to reset DB, delay time = "
                            + secondsDelay + " seconds");
            try {
                // Suspend this thread for the delay time
                Thread.sleep(secondsDelay * 1000);
            } catch (InterruptedException e) {
                // Nothing bad happened, continue
            }
        }
        // The file is deleted whether or not a delay happened, so one file delays only one start;
        // the delete result is ignored.
        file.delete();
    }

    /**
     * Clean out anything from the tmp folder to avoid lingering files from causing harm.
     */
    private static void cleanTempFolder() {
        try {
            File temp = R3ServerFileUtil.R3Folder.TEMP.getFolder();
            if (temp.exists()) {
                // deleteDirectory removes the folder recursively, and the mkdir call below
                // recreates it empty.
                FileUtils.deleteDirectory(temp);
            }
            temp.mkdir();
            // Later code that reads java.io.tmpdir is directed to this folder, so its files are
            // cleared on the next start.
            System.setProperty("java.io.tmpdir", temp.getAbsolutePath());
        } catch (IOException e) {
            // Failure is only logged, and startup continues with whatever is left in the folder.
            LogManager.getLogger(Server.class).warn("L44930 : Failed to clean temp folder.", e);
        }
    }

    public static void shutdown() {
        Logger log = LogManager.getLogger(Server.class);
        log.info("I36569 : Shutdown requested.");
        // close DB Connection manager first
        DBConnectionManager.getSingleton().uninit();
        deInitServices();
        log.info("I36574 : Shutdown complete.");
        // deInitServices only logs, so this exit ends the JVM right after the DB manager is
        // released, even if other threads still run.
        System.exit(0);
    }

    /**
     * Logs that the server is being deinitialized.
     */
    private static void deInitServices() {
        LogManager.getLogger(Server.class).info("I36754 : Deinitializing server.");
    }
}
