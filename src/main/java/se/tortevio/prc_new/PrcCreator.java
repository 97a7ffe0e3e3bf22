/*
 * Builds a PRC archive, a zip file with a .prc extension in the PRC folder, from the server's
 * current state. The caller sets a PricerPrcConfiguration with setConfig and then calls
 * genPrcFile. That method deletes older archives with the same name and unpacks a skeleton into a
 * fresh work folder. A worker thread then runs either the backup or the configuration generator,
 * which fill the work folder with copied files, dumps and a manifest. cleanup finally zips the
 * work folder into prcFile and deletes it. The work folder and the archive name both derive from
 * uniqueFileSuffix, and the completed flag, read through isRunning, reports when the worker has
 * finished.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.hash.InstallationHash;
import se.tortevio.basesupport.hash.InstallationHashComparison;
import se.tortevio.basesupport.pojo.general.ServerVersion;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.driver.ServerDeviceCapabilityReader;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.eslconfig.configpojo.ESLConfigExport;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.jpa.entity.LicenseEntity;
import se.tortevio.jpa.repositories.DeletedScheduledJobRepository;
import se.tortevio.jpa.repositories.LicenseRepository;
import se.tortevio.license.LicenseCryptoUtils;
import se.tortevio.poster.PosterServiceInternal;
import se.tortevio.prc_new.beans.PrintHost;
import se.tortevio.prc_new.beans.PrintModel;
import se.tortevio.prc_new.hash.ConfigurationFilter;
import se.tortevio.prc_new.hash.DeviceLayoutFilter;
import se.tortevio.prc_new.installer.PrcPaths;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.serialization.CustomObjectMapper;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.textfileadaptor.TextAdapterConfigService;
import se.tortevio.webserver.UiConfigurationServiceInternal;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so every archive run gets
 * its own config, suffix, work folder and completed flag.
 */
@Service
@Scope("prototype")
public class PrcCreator {

    private static final Logger log = LogManager.getLogger(PrcCreator.class);

    /**
     * Must be set through setConfig before genPrcFile; every generation step reads its flags, name
     * and type from it.
     */
    private PricerPrcConfiguration config;
    /**
     * Target archive path, set by setupTargetFileAndTempFolder; the generators return this same
     * object, so the worker's reassignment keeps the value.
     */
    private File prcFile;
    /**
     * Root of the work folder; always the same location as getPrcWorkFolder(), and everything in
     * it ends up in the zip.
     */
    private File tmpPrcFolder;

    /**
     * Computed once per instance, so the work folder name, the archive name and the length check
     * in removeOldFilesOfSameTypeIfExisting all use the same suffix.
     */
    private String uniqueFileSuffix = FileDirUtils.getFileDateSuffix();

    /**
     * Written by the worker thread and read by isRunning on other threads, hence volatile; it
     * starts false, so isRunning reports true even before genPrcFile is called.
     */
    private volatile boolean completed = false;
    private final ItemPropertyServiceInternal itemPropertyService;
    private final ESLConfigurationServiceInternal configService;
    private final PrinterConfigurationServiceInternal printerService;
    private final JobSchedulerInternal jobScheduler;
    private final DeletedScheduledJobRepository deletedScheduledJobRepository;
    private final PosterServiceInternal posterService;
    private final ServerDeviceCapabilityReader deviceCapabilityReader;
    private final TextAdapterConfigService textAdapterConfigService;
    private final UiConfigurationServiceInternal uiConfigurationService;
    private final LicenseRepository licenseRepository;
    private final SystemParameterInternal systemParameterInternal;

    @Autowired
    public PrcCreator(ItemPropertyServiceInternal itemPropertyService, ESLConfigurationServiceInternal configService,
                        PrinterConfigurationServiceInternal printerService, JobSchedulerInternal jobScheduler,
                        DeletedScheduledJobRepository deletedScheduledJobRepository, PosterServiceInternal posterService,
                        ServerDeviceCapabilityReader deviceCapabilityReader, TextAdapterConfigService textAdapterConfigService,
                        UiConfigurationServiceInternal uiConfigurationService, LicenseRepository licenseRepository,
                        SystemParameterInternal systemParameterInternal) {
        this.itemPropertyService = itemPropertyService;
        this.configService = configService;
        this.printerService = printerService;
        this.jobScheduler = jobScheduler;
        this.deletedScheduledJobRepository = deletedScheduledJobRepository;
        this.posterService = posterService;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.textAdapterConfigService = textAdapterConfigService;
        this.uiConfigurationService = uiConfigurationService;
        this.licenseRepository = licenseRepository;
        this.systemParameterInternal = systemParameterInternal;
    }

    /**
     * With async false it waits for the worker and returns the finished archive path; with async
     * true it returns the path at once, and the caller must poll isRunning before using the file.
     */
    public File genPrcFile(boolean async) {

        // Checked on the caller's thread, so a missing type fails before any old archives are
        // deleted or folders are touched.
        if (config.getType() == null) {
            throw new IllegalStateException("Incoming PRC is of unknown type (NULL)");
        }

        // Earlier archives of this config, named "<name>_<suffix>.prc" with a suffix as long as
        // this run's, are deleted from the PRC folder. The name is compared literally.
        removeOldFilesOfSameTypeIfExisting();
        // Must run before the worker starts, because both generators write into tmpPrcFolder and
        // zip into prcFile.
        setupTargetFileAndTempFolder();

        Thread criticalThread = new Thread(() -> {
            try {
                switch(config.getType()) {
                    case BACKUP:
                        prcFile = genBackupPrcFile();
                        break;
                    case CONFIGURATION:
                        prcFile = genConfigPrcFile();
                        break;
                    // Any other type writes nothing, yet the worker still marks itself completed
                    // and the returned path points at an archive that was not built.
                    default:
                        break;
                }
            }
            catch (RuntimeException e) {
                log.warn("L46257 : Failed to create PRC.", e);
            } finally {
                // Set in finally so isRunning turns false on success and on failure alike.
                completed = true;
            }
        }, "PrcCreator");

        criticalThread.start();

        // If the join is interrupted, the method returns while the worker may still be writing the
        // archive.
        if (!async) {
            try {
                criticalThread.join();
            } catch (InterruptedException e) {
                log.warn("L52213 : Thread join was interrupted.", e);
            }
        }
        // Read after the join in the synchronous case; in the async case this is the path chosen
        // during setup.
        return prcFile;
    }

    private void removeOldFilesOfSameTypeIfExisting() {
        File prcFolder = getPrcFolder();
        // For a name "store" and a 15-character suffix, a file matches only if it starts with
        // "store_", ends with ".prc" and is 5+1+15+4 = 25 characters long, which skips other names
        // that merely start with "store_".
        File[] oldPrcFiles = prcFolder.listFiles((dir, name) -> name.startsWith(config.getName() + "_") && name.endsWith(".prc")
                && name.length() == config.getName().length() + 1 + uniqueFileSuffix.length() + ".prc".length());

        // listFiles returns null when the PRC folder does not exist or cannot be read; there is
        // then nothing to delete.
        if (oldPrcFiles == null) {
            return;
        }

        for (File oldPrcFile : oldPrcFiles) {
            // A file that cannot be deleted is logged and skipped; the remaining old archives are
            // still tried.
            if (!oldPrcFile.delete()) {
                log.warn("L45060 : Failed deleting old prc file {}", oldPrcFile.getName());
            }
        }
    }

    /**
     * Each enabled flag of the configuration adds content to the work folder. Table names are
     * collected from several flags and dumped together near the end. ESL types and models are only
     * gathered when ESL config is selected, so otherwise the manifest gets empty lists.
     */
    public File genConfigPrcFile() {
    	File pricerHomeFolder = R3ServerFileUtil.R3Folder.PRICER_HOME.getFolder().getAbsoluteFile();
        InstallationHash installHash = InstallationHash.getInstallationHash(pricerHomeFolder);
        List<String> tableNames = new ArrayList<>();
        List<ESLType> types = new ArrayList<>();
        List<ESLModel> models = new ArrayList<>();

        if (config.isSystemConfig()) {

            // System-config tables are only queued here; they are written by the single
            // dumpTableData call below.
            tableNames.addAll(PrcTableUtil.getSystemConfigTables());
            log.debug("D36955 : installHash at: {}, {}", installHash.getStoragePath(), installHash.getHistory().size());

            // Compares the files under the Pricer home folder with the installation hash history,
            // limited by ConfigurationFilter; the files reported as added or modified are then
            // copied into the work folder.
            InstallationHashComparison diffs = InstallationHash.compareFileHashes(InstallationHashComparison.UpdateReason.B4_APPLY_UPDATE,
                    pricerHomeFolder, installHash.getHistory(), new ConfigurationFilter());

            log.debug("D36947 : enter insert diff: added: {} mod: {}", diffs.getAdded().size(), diffs.getModified().size());

            insertHashFiles(diffs, getPrcWorkFolder());

            //Printhost and printmodel - dump Printconfiguration beans
            List<? extends PrintHostConfiguration> hostsConfigurations = printerService.getPrinterConfiguration();
            // Each print model id is resolved to its model name through configService, so the
            // serialized PrintHost beans carry names rather than config ids.
            List<PrintHost> hostBeans = new ArrayList<>();
            for (PrintHostConfiguration hostConfig : hostsConfigurations) {
                PrintHost host = new PrintHost(hostConfig.getHostname(), hostConfig.getLinkDepartment(), hostConfig.getAlias());
                for (PrintModelConfiguration modelConfig : hostConfig.getPrintModelConfigurations()) {
                    String name = configService.getModel(new ConfigId(modelConfig.getModel())).getName();
                    PrintModel beanModel = new PrintModel(modelConfig.isDefaultModel(), name, modelConfig.getPrinter(), modelConfig.getStickerSize());
                    host.addModel(beanModel);
                }
                hostBeans.add(host);
            }

            // The host list is written with Java serialization; an I/O error is logged and
            // generation continues without this dump.
            try (OutputStream printOut = new FileOutputStream(getPrintConfigDumpFilePath()); ObjectOutputStream stream = new ObjectOutputStream(printOut)) {
                stream.writeObject(hostBeans);
            }
            catch (IOException e) {
                log.error("E80063 : IOException while writing PrinterConfiguration! {}", e.getMessage(), e);
            }

            //textadapter config
            TableDataAsJson.exportToFile(new File(getTextAdapterDumpFilePath()), textAdapterConfigService::getAllConfigurations, "TEXTADAPTERCONFIGURATION");

            //web ui config
            TableDataAsJson.exportToFile(new File(getWebUIConfigDumpFilePath()), uiConfigurationService::getAllFromDb, "WEBUICONFIG");
        }

        if (config.isEslConfig()) {

            // The same hash comparison as for system config, but filtered by DeviceLayoutFilter,
            // so only matching added or modified files are copied.
            InstallationHashComparison diffs = InstallationHash.compareFileHashes(InstallationHashComparison.UpdateReason.B4_APPLY_UPDATE,
                    pricerHomeFolder, installHash.getHistory(), new DeviceLayoutFilter());
            insertHashFiles(diffs, getPrcWorkFolder());

            //Add item property data
            itemPropertyService.exportToFile(new File(getItemPropertiesDumpFilePath()));

            //Dump esl config as object.
            ESLConfig fullConfig = configService.getFullConfig();
            // Poster configs are removed before both the export and the type and model collection,
            // so they appear in neither.
            fullConfig.removePosterConfigs();
            // Types and models are appended product by product without removing repeats, so a type
            // connected to two products is listed twice in the manifest.
            for (ESLProduct prod : fullConfig.getCiToESLProduct().values()) {
                types.addAll(prod.getConnectedEslTypesImmutable());
                models.addAll(prod.getAllModelsIncludingDisabled());
            }

            ESLConfigExport configBeans = new ESLConfigExport(fullConfig);
            try (OutputStream out = new FileOutputStream(getEslConfigDumpFilePath()); ObjectOutputStream stream = new ObjectOutputStream(out)) {
                stream.writeObject(configBeans);
            }
            catch (IOException e) {
                log.error("E90060 : IOException while writing ItemPropertyDump!" + e.getMessage(), e);
            }

            // Fonts are copied only when the fonts folder exists; upgraded drivers and fonts from
            // the capability reader are copied separately below.
            if (Files.exists(R3ServerFileUtil.R3Folder.FONTS.getFolderPath())) {
                insertFonts(getPrcWorkFolderPath());
            }

            List<File> driversAndFonts = deviceCapabilityReader.getUpgradedDriversAndFonts();
            if (!driversAndFonts.isEmpty()) {
                insertFiles(driversAndFonts, getPrcWorkFolder());
            }

            tableNames.addAll(PrcTableUtil.getEslConfigTables());
        }

        // A failure while writing the license script is logged and the rest of the archive is
        // still built.
        if (config.isChainLicense()) {
            try {
                createChainLicenseSqlFile();
            } catch (IOException e) {
                log.warn("L46288 : Creating chain license file did not work correctly",e);
            }
        }
        // Parent folders and the file are created first; if either step fails it is only logged,
        // and a write error from the mapper is caught below.
        if (config.isJobs()) {
            try {
                File file = new File(getScheduledJobsDumpFilePath());
                File dir = file.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    log.error("L46624 : Couldn't create directories " + dir.getAbsolutePath());
                }

                if (!file.exists() && !file.createNewFile()) {
                    log.error("L46623 : Couldn't create directories " + file.getAbsolutePath());
                }

                // All scheduled jobs are written as JSON through CustomObjectMapper.
                List jobs = jobScheduler.getAllScheduledJobs();
                ObjectMapper objectMapper = new CustomObjectMapper();
                objectMapper.writeValue(file, jobs);
            } catch (IOException e) {
                log.error("L46622 : Couldn't write scheduled jobs to file", e);
            }

            //save deleted jobs
            try {
                File file = new File(getDeletedScheduledJobsDumpFilePath());
                File dir = file.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    log.error("L46636 : Couldn't create directories " + dir.getAbsolutePath());
                }

                if (!file.exists() && !file.createNewFile()) {
                    log.error("L46637 : Couldn't create directories " + file.getAbsolutePath());
                }

                ObjectMapper objectMapper = new CustomObjectMapper();
                objectMapper.writeValue(file, deletedScheduledJobRepository.findAll());
            } catch (IOException e) {
                log.error("L46635 : Couldn't write deleted scheduled jobs to file", e);
            }
        }

        if (config.isPosterDesign()) {
            savePosterDesigns();
        }

        // Item, link, infrastructure and history tables are only queued here; their order in
        // tableNames follows the order of these checks.
        if (config.isItemData()) {
            tableNames.addAll(PrcTableUtil.getItemDataTables());
        }

        if (config.isEslLinkData()) {
            tableNames.addAll(PrcTableUtil.getEslLinkDataTables());
        }

        if (config.isInfrastructure()) {
            tableNames.addAll(PrcTableUtil.getInfraTables());
        }

        if (config.isHistory()) {
            tableNames.addAll(PrcTableUtil.getHistoryTables());
        }

        // Called even when no flag queued a table, in which case the list is empty.
        PrcTableUtil.dumpTableData(tableNames, getPrcWorkFolder());

        if (config.getExtraFiles().size() > 0) {
            insertFiles(config.getExtraFiles(), getPrcWorkFolder());
        }

        // Each extra table is dumped on its own with upper case on, skipOutJson off and row quotes
        // on.
        if (config.getExtraDbTables().size() > 0) {
            for (String dbTable : config.getExtraDbTables()) {
                genTableDump(dbTable, true, false, true);
            }
        }

        // The manifest must be written before cleanup, because cleanup zips the work folder and
        // then deletes it.
        setManifest(this.config, types, models);

        // The boolean result of cleanup is ignored; the archive path is returned even if zipping
        // failed.
        cleanup();
        return prcFile;
    }

    /**
     * Decrypts every stored license and keeps those that carry a chain hash; only the first one
     * kept is written. The SQL script goes into the work folder's "Database Scripts" folder and is
     * not created when no chain license exists.
     */
    public void createChainLicenseSqlFile() throws IOException {
        String folder = getPrcWorkFolder() + File.separator + "Database Scripts";
        ArrayList<LicenseEntity> chains = new ArrayList<>();
        for (LicenseEntity license: licenseRepository.findAll()) {
            // A new LicenseCryptoUtils is created for each license; a decrypt result with a null
            // chain hash excludes that license.
            if(new LicenseCryptoUtils().decrypt(license).getChainHash() != null){
                chains.add(license);
            }
        }
        if(chains.size() > 0) {
            File f1 = new File(folder + File.separator + "chainLicenses.sql");
            f1.createNewFile();
            // PrintWriter creates or truncates the file itself, so the createNewFile result above
            // makes no difference.
            PrintWriter out = new PrintWriter(f1, "UTF-8");
            out.println("USE PRICER;");
            out.println("SET FOREIGN_KEY_CHECKS=0;");
            // Escaped once and used twice: as the inserted value and in the comparison that skips
            // the insert when an equal key already exists.
            String licenseKey = escapeSqlLiteral(chains.get(0).getLicenseKey());
            // The insert runs only when no existing LICENSE_KEY equals this key after both have
            // carriage-return/newline pairs, newlines, tabs and spaces removed, so a key stored
            // with different line breaks is not inserted again.
            out.println(String.format("INSERT INTO  license (LICENSE_KEY,INSTALLATION_DATE) SELECT * FROM (SELECT " +
                    "'%s','%s') AS TMP  WHERE NOT EXISTS (   SELECT LICENSE_KEY    FROM pricer.license where " +
                    "REPLACE(REPLACE(REPLACE(REPLACE(LICENSE_KEY, '\\r\\n',''),'\\n',''), '\\t',''), ' ', '')=REPLACE" +
                    "(REPLACE(REPLACE(REPLACE('%s', '\\r\\n',''),'\\n',''), '\\t',''), ' ', '')) LIMIT 1;",
                    licenseKey, chains.get(0).getInstallationDate().toString(), licenseKey));
            // REPLACE overwrites any existing CHAIN_UUID row with this server's value and the
            // current time.
            out.println(String.format("REPLACE into systemparameter (KEY_NAME,VALUE,LASTUPDATEDTIME) values('CHAIN_UUID','%s',NOW());",
                    escapeSqlLiteral(systemParameterInternal.getString(SystemParameters.CHAIN_UUID))));
            out.println("SET FOREIGN_KEY_CHECKS=1;");
            out.close();
        }
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value) {
        // For example O'Neil becomes O''Neil; null stays null, which String.format then prints as
        // the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Writes all poster templates as JSON through a module with custom serializers for designs,
     * switchers and switcher rules.
     */
    private void savePosterDesigns() {
        Collection<PosterTemplateBase> templates = posterService.getAllPosterTemplates();
        // Maps each template id to its name for the rule serializer; when two templates share an
        // id, the later one's name replaces the earlier.
        Map<Integer, String> posterSwitcherRuleData = new HashMap<>();
        for (PosterTemplateBase template : templates) {
            posterSwitcherRuleData.put(template.getId(), template.getName());
        }
        // A write failure is logged and archive creation continues without the poster designs.
        try (OutputStream out = new FileOutputStream(getPosterDesignDumpFilePath())) {
            ObjectMapper mapper = new ObjectMapper();
            SimpleModule m = new SimpleModule("DMTemplates", new Version(1, 0, 0, null));
            m.addSerializer(new PosterDesignSerializer());
            m.addSerializer(new PosterSwitcherSerializer());
            m.addSerializer(new PosterSwitcherRuleSerializer(posterSwitcherRuleData));
            mapper.registerModule(m);
            mapper.writeValue(out, templates);
        } catch (IOException e) {
            log.error("L52255 : Exception while writing poster designs.", e);
        }
    }

    /**
     * Builds a full backup: a database dump at the work folder root, logs if requested, changed
     * installation files, upgraded drivers and fonts, extra files, and the manifest with ESL types
     * and models.
     */
    public File genBackupPrcFile() {
        File pricerHomeFolder = R3ServerFileUtil.R3Folder.PRICER_HOME.getFolder().getAbsoluteFile();
        InstallationHash installHash = InstallationHash.getInstallationHash(pricerHomeFolder);
        List<ESLType> types = new ArrayList<>();
        List<ESLModel> models = new ArrayList<>();

        // A failed dump is logged only; the archive is still produced without complete database
        // data.
        boolean dbDumpOk = new DatabaseDumpUtil(tmpPrcFolder).dump();
        if (!dbDumpOk) {
            log.error("E80091 : Failed to dump database!");
        }

        if (config.isLogs()) {
            // Copies the logs folder while skipping files with the extension lck.
            insertFile(R3ServerFileUtil.R3Folder.LOGS.getFolder(), getPrcWorkFolder(), Arrays.asList("lck"));
        }

        log.debug("D80089 : installHash at: {}, {}", installHash.getStoragePath(), installHash.getHistory().size());

        InstallationHashComparison diffs = InstallationHash.compareFileHashes(InstallationHashComparison.UpdateReason.B4_APPLY_UPDATE,
                pricerHomeFolder, installHash.getHistory(), new ConfigurationFilter());

        log.debug("D80090 : enter insert diff: added: {} mod: {}", diffs.getAdded().size(), diffs.getModified().size());

        insertHashFiles(diffs, getPrcWorkFolder());

        List<File> driversAndFonts = deviceCapabilityReader.getUpgradedDriversAndFonts();
        if (!driversAndFonts.isEmpty()) {
            insertFiles(driversAndFonts, getPrcWorkFolder());
        }

        if (Files.exists(R3ServerFileUtil.R3Folder.FONTS.getFolderPath())) {
            insertFonts(getPrcWorkFolderPath());
        }

        if (config.getExtraFiles().size() > 0) {
            insertFiles(config.getExtraFiles(), getPrcWorkFolder());
        }

        // Here the full ESL config only supplies the type and model lists for the manifest; it is
        // not written to the archive.
        ESLConfig fullConfig = configService.getFullConfig();
        fullConfig.removePosterConfigs();
        for (ESLProduct prod : fullConfig.getCiToESLProduct().values()) {
            types.addAll(prod.getConnectedEslTypesImmutable());
            models.addAll(prod.getAllModelsIncludingDisabled());
        }

        setManifest(this.config, types, models);

        cleanup();
        return prcFile;
    }

    /**
     * Zips the whole work folder into prcFile and then deletes the work folder; if zipping throws,
     * the deletion is skipped and the work folder stays on disk.
     */
    protected boolean cleanup() {
        try {
            FileDirUtils.zipAll(tmpPrcFolder.getAbsolutePath(), prcFile.getAbsolutePath());
            FileDirUtils.deleteDirectory(getPrcWorkFolder());
        } catch (IOException e) {
            log.error("E36562 : Error while creating prc zip file or cleaning up ", e);
            return false;
        }
        return true;
    }

    /**
     * Only added and modified entries are copied; each file goes into the work folder through
     * PrcCreateUtil.copyFile.
     */
    private void insertHashFiles(InstallationHashComparison diffs, String prcWorkFolder) {
        diffs.getAdded().forEach(file -> insertFile(file.getDfile(), prcWorkFolder));
        diffs.getModified().forEach(file -> insertFile(file.getDfile(), prcWorkFolder));
    }

    private void insertFiles(List<File> driversAndFonts, String prcWorkFolder) {
        driversAndFonts.forEach(file -> insertFile(file, prcWorkFolder));
    }

    /**
     * Copies the server's fonts folder into the given work folder path.
     */
    private void insertFonts(Path dPath) {
        PrcCreateUtil.copyPathToBaseFolderPath(R3ServerFileUtil.R3Folder.FONTS.getFolderPath(), dPath);
    }

    /**
     * Copies a single file without excluding any extensions.
     */
    private void insertFile(File dFile, String toPath) {
        insertFile(dFile, toPath, Collections.emptyList());
    }

    private void insertFile(File dFile, String toPath, List<String> ignoreExtensions) {
        PrcCreateUtil.copyFile(dFile, toPath, ignoreExtensions);
    }

    /**
     * Names the archive "<name>_<suffix>.prc" in the PRC folder, then wipes any existing work
     * folder and unpacks the skeleton archive prcfolders.prc into a new one. Errors are logged and
     * end setup early; they are not passed back to genPrcFile.
     */
    protected void setupTargetFileAndTempFolder() {
        File prcFolder = getPrcFolder();
        prcFile = new File(prcFolder, config.getName() + "_" + uniqueFileSuffix + ".prc");

        tmpPrcFolder = new File(getPrcWorkFolder());
        log.debug("D36945 : tmpPrcFolder: " + tmpPrcFolder);

        // A leftover work folder with the same suffix is removed first, so no files from an
        // earlier run end up in the new archive.
        if (tmpPrcFolder.exists()) {
            try {
                FileDirUtils.deleteDirectory(tmpPrcFolder.getAbsolutePath());
            } catch (IOException e) {
                log.error("E36561 : error in prc preprocessing - while creating work directory ", e);
                return;
            }
        }
        try {
            tmpPrcFolder.mkdir();
            FileDirUtils.extractZipFile(tmpPrcFolder.getAbsolutePath(), getPrcSkeletonPath());
        } catch (IOException e) {
            log.error("E36560 : error in prc preprocessing - while extracting zip file ", e);
            return;
        }

        log.debug("D36559 : Prepare for prc creation done!");
    }

    /**
     * Writes META-INF/MANIFEST.MF into the work folder with server version, build number, PRC
     * type, name, description, creation time and the joined type ids and model names; for example,
     * types with ids 3 and 7 give Prc-Types "3,7".
     */
    private void setManifest(PricerPrcConfiguration con, List<ESLType> types, List<ESLModel> models) {

        String typesAsCommaSeparatedString = types.stream().map(t -> String.valueOf(t.getEslTypeId())).collect(Collectors.joining(","));
        String modelAsCommaSeparatedString = models.stream().map(ESLModel::getName).collect(Collectors.joining(","));

        ServerVersion version = VersionParser.getServerVersion();
        String manifestCreatedBy = "PricerPrcCreator 1.0";
        String prcVersion = "1.1";

        String manifestPath = tmpPrcFolder.getAbsolutePath() + File.separator + "META-INF" + File.separator + "MANIFEST.MF";
        log.debug("D36951 : enter setManifest : version: " + version + ", path: " + manifestPath);

        Manifest manifest = new Manifest();

        try (OutputStream out = new FileOutputStream(new File(manifestPath))) {
            Attributes mainAttributes = manifest.getMainAttributes();
            mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            mainAttributes.put(Attributes.Name.IMPLEMENTATION_VERSION, version.getVersion());
            mainAttributes.put(new Attributes.Name("Build-Number"), version.getBuildNumber());
            mainAttributes.put(new Attributes.Name("Created-By"), manifestCreatedBy);
            mainAttributes.put(new Attributes.Name("Prc-Version"), prcVersion);
            mainAttributes.put(new Attributes.Name("Prc-Type"), con.getType().name());
            mainAttributes.put(new Attributes.Name("Prc-Created"), DateUtil.getDatetimeString4now());
            mainAttributes.put(new Attributes.Name("Prc-Name"), con.getName());
            mainAttributes.put(new Attributes.Name("Prc-Description"), con.getDescription());
            mainAttributes.put(new Attributes.Name("Prc-Types"), typesAsCommaSeparatedString);
            mainAttributes.put(new Attributes.Name("Prc-Models"), modelAsCommaSeparatedString);

            // Lab-Version is added only when the running build is a lab version.
            if (JarVersionParser.isLabVersion()) {
                String labVersion = JarVersionParser.getVersion("esl-r3server");
                mainAttributes.put(new Attributes.Name("Lab-Version"), labVersion);
            }

            // An I/O error is logged and the archive is zipped without this manifest.
            manifest.write(out);
        } catch (IOException e) {
            log.error("E36952 : Got IOException writing manifest: " + e.getMessage(), e);
        }
    }

    /**
     * The arguments are passed to Table in a different order than they are received: setRowQuotes
     * comes before skipOutJson.
     */
    private void genTableDump(String tableName, boolean useUpperCase, boolean skipOutJson, boolean setRowQuotes) {
        Table table = new Table(tableName, useUpperCase, setRowQuotes, skipOutJson);
        new TableCreateUtil(table, getPrcWorkFolder()).run();
    }

    /**
     * Skeleton archive unpacked into every new work folder.
     */
    public String getPrcSkeletonPath() {
        return R3ServerFileUtil.R3Folder.PRC.getAbsolutePath() + File.separator + "prcfolders.prc";
    }

    /**
     * String form of the work folder; getPrcWorkFolderPath must resolve to the same place, since
     * both forms are used for writing.
     */
    public String getPrcWorkFolder() {
        return R3ServerFileUtil.R3Folder.PRC.getAbsolutePath() + File.separator + "work_" + uniqueFileSuffix;
    }

    public Path getPrcWorkFolderPath() {
        return R3ServerFileUtil.R3Folder.PRC.getFolderPath().resolve("work_" + uniqueFileSuffix);
    }

    /**
     * Target of the item property export, inside an Item folder of the work folder.
     */
    public String getItemPropertiesDumpFilePath() {
        return getPrcWorkFolder() + File.separator + "Item" + File.separator + "ItemProperty.dat";
    }

    /**
     * Relative locations below come from PrcPaths.
     */
    public String getTextAdapterDumpFilePath() {
        return getPrcWorkFolder() + File.separator + PrcPaths.TEXTADAPTER_DATA;
    }

    public String getScheduledJobsDumpFilePath() {
        return getPrcWorkFolder() + File.separator + PrcPaths.SCHEDULED_JOBS;
    }

    public String getDeletedScheduledJobsDumpFilePath() {
        return getPrcWorkFolder() + File.separator + PrcPaths.DELETED_SCHEDULED_JOBS;
    }

    public String getWebUIConfigDumpFilePath() {
        return getPrcWorkFolder() + File.separator + PrcPaths.WEBUICONFIG_DATA;
    }

    /**
     * Target of the serialized ESLConfigExport.
     */
    public String getEslConfigDumpFilePath() {
        return getPrcWorkFolder() + File.separator + "EslConfig" + File.separator + "EslConfig.dat";
    }

    /**
     * Target of the poster design JSON.
     */
    public String getPosterDesignDumpFilePath() {
        return getPrcWorkFolder() + File.separator + "PosterDesign" + File.separator + "PosterDesign.dat";
    }

    /**
     * Target of the serialized PrintHost list.
     */
    public String getPrintConfigDumpFilePath() {
        return getPrcWorkFolder() + File.separator + "PrintConfig" + File.separator + "PrintConfig.dat";
    }

    /**
     * Returns true from construction until the worker's finally block runs.
     */
    public boolean isRunning() {
        return !completed;
    }

    public static File getPrcFolder() {
        return R3ServerFileUtil.R3Folder.PRC.getFolder();
    }

    /**
     * Must be called before genPrcFile; the configuration decides the type, name and contents of
     * the archive.
     */
    public void setConfig(PricerPrcConfiguration config) {
        this.config = config;
    }
}
