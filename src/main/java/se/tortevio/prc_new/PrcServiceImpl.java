/*
 * Manages PRC packages for the server. At startup it records one installation or upgrade history
 * row per build number. It installs a PRC file and stores the file's SHA-1 checksum, and it
 * generates PRC files through PrcCreator beans, keeping each creator under its file's name in
 * prcCreators. getStatus and getPrcFile read that map and the PRC folder, so a file can only be
 * fetched once it is COMPLETED. Full-system backups are written next to the database backup path
 * with a date suffix, and older ones are pruned; saved configurations come from
 * PrcConfigRepository and follow the two built-in ones.
 */
package se.tortevio.prc_new;

import static se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.PrcConfigName.CUSTOMER_CONFIGURATION;
import static se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.PrcConfigName.FULL_SYSTEM_BACKUP;
import static se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.getCustomerConfiguration;
import static se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.getFullBackupConfiguration;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.general.ServerVersion;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.pojo.prc.PrcHistory;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.PrcType;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.LimitedHashMap;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.timeline.model.StoreTimelineEventType;
import se.tortevio.esl.timeline.service.StoreTimelineService;
import se.tortevio.jpa.entity.PrcHistoryEntity;
import se.tortevio.jpa.entity.prc.PrcConfigEntity;
import se.tortevio.jpa.repositories.PrcConfigRepository;
import se.tortevio.jpa.repositories.PrcHistoryRepository;
import se.tortevio.prc_new.installer.NotValidPrcException;
import se.tortevio.prc_new.installer.PricerPrcInstaller;

@Service("PrcService")
public class PrcServiceImpl implements PrcServiceInternal {

    private static final Logger log = LogManager.getLogger(PrcServiceImpl.class);

    /**
     * Known product tables; getCustomTables treats any database table not in this list, compared
     * ignoring case, as custom.
     */
    private static final List<String> PRICER_TABLE_NAMES = Arrays.asList(
        "ECFULLCONFIG",
        "BACKOFFICE_COMMAND",
        "BACKOFFICE_COMMAND_ENTRY",
        "BACKOFFICE_COMMAND_ENTRY_SIC",
        "BACKOFFICE_COMMAND_ENTRY_HISTORY",
        "BACKOFFICE_COMMAND_ESL_HISTORY",
        "BACKOFFICE_COMMAND_HISTORY",
        "BACKOFFICE_DAILY_STATISTICS",
        "BASESTATION",
        "BASESTATIONTYPE",
        "D1PLREGISTER",
        "DELETED_SCHEDULED_JOB",
        "DMPLREGISTER",
        "ECLINK",
        "ECLINK_PROPERTIES",
        "ECLOADEDVIEWS",
        "ECPRINTBATCHINFO",
        "ECPRINTOVERLAYREQUEST",
        "ESL_DIRTY_FLAG",
        "ESL_STATUS_HISTORY",
        "ESLHISTORY",
        "FALSE_ACK_TEST_STAT",
        "GLOBALPARAMETER",
        "IPF",
        "ITEM",
        "ITEM_DELAYED",
        "ITEM_SIC",
        "LINK_DEPARTMENT",
        "PLROAMINFO",
        "POSTER_CONFIG",
        "PRC_CONFIG",
        "PRC_CONFIG_CHOICES",
        "PRC_CONFIG_EXTRA_FILES",
        "PRC_CONFIG_EXTRA_TABLES",
        "PRC_HISTORY",
        "PRELOADKEYCODES",
        "PRICERLABEL",
        "PRICERLABEL_IMAGE",
        "PRICERLABEL_PROPERTIES",
        "PRICERLABEL_UNLINKED",
        "PRINTHOSTCONFIGURATION",
        "PRINTMODELCONFIGURATION",
        "SCHEDULEDJOB",
        "SCHEDULEDJOB_HISTORY",
        "SCHEDULEDJOB_PARAMETERS",
        "STICKERSIZE",
        "SYSTEMPARAMETER",
        "TEXTADAPTERCONFIGURATION",
        "TEXTADAPTERFIELDPROPERTIES",
        "TRANSCEIVER",
        "TRANSCEIVERTYPE",
        "JPAIDGEN",
        "PROPERTIES_PRP",
        "WEBPAGECONFIG",
        "WEBUICONFIG",
        "PDA_CONFIGURATION",
        "PDA_ITEM_CHANGE",
        "POSTER_TEMPLATE",
        "MESSAGE_RESOURCES",
        "ESL_ACCESS_CODE",
        "PICK_LIST",
        "PICK_LIST_ITEM",
        "PICK_LIST_ACTUAL_ITEM",
        "FLASH_LED_KEEP_ALIVE",
        "LICENSE",
        "SERVER_STATUS",
        "GEO_STORE",
        "ALERTS",
        "RETRANSMISSON_DETAILS",
        "CLOUD_LABEL_UPDATE_REQUEST",
        "MERCHANDISING_SHELF_TALKER_CHANGE",
        "TASK_TO_LIGHT_LIST",
        "TASK_TO_LIGHT_LIST_ITEM",
        "TASK_TO_LIGHT_LIST_ITEM_TASK_VALUE",
        "TASK_TO_LIGHT_LIST_TASK",
        "TASK_TO_LIGHT_LIST_TASK_VALUE",
        "STORE_INFORMATION",
        "STORE_BUSINESS_HOURS",
        "ARTICLE_GROUP",
        "ARTICLE_GROUP_CONFIGURATION",
        "IR_POS_BASE_DATA",
        "FINGERPRINT_CALIBRATION",
        "FINGERPRINT_REMOVE",
        "UM_API_KEY",
        "UM_CONFIGURATION",
        "UM_EXTERNAL_GROUPS",
        "UM_EXTERNAL_USER_SETTINGS",
        "UM_GROUP",
        "UM_GROUP_ROLES",
        "UM_GROUP_USER",
        "UM_USER",
        "UM_USER_LOGIN_TOKEN",
        "TRX_TRANSMISSION_TIME_TOTAL",
        "TRX_TRANSMISSION_TIME_DAILY",
        "TRANSCEIVER_LOCATION",
        "PRICERLABEL_PERSISTENT_PROPERTIES",
        "PRICERLABEL_REQUIRES_VERIFICATION_PING",
        "PRICERLABEL_TIMELINE_STATS",
        "PRICERLABEL_TIMELINE_EVENT",
        "STORE_TIMELINE_STATS",
        "STORE_TIMELINE_EVENT",
        "REPORT_CONFIGURATION",
        "SCHEMA_VERSION"
    );

    /**
     * Returns the shared fixed-size list itself, so callers may not add or remove elements.
     */
    public static List<String> getPricerTableNames() {
        return PRICER_TABLE_NAMES;
    }

    /**
     * Result of getStatus: RUNNING while this instance's creator is busy, COMPLETED or FAILED from
     * the file on disk, UNKNOWN when neither the creator nor the file is found.
     */
    public enum Status {
        RUNNING, COMPLETED, FAILED, UNKNOWN;
    }

    private Map<String, PrcCreator> prcCreators;
    private final PrcHistoryRepository prcHistoryRepository;
    private final IDBFactory dbFactory;
    private final SystemParameterInternal systemParameter;
    private final StoreTimelineService storeTimelineService;
    private final PrcConfigRepository prcConfigRepository;

    private final PricerPrcInstaller pricerPrcInstaller;

    @Autowired
    public PrcServiceImpl(
        PrcHistoryRepository prcHistoryRepository,
        IDBFactory dbFactory,
        SystemParameterInternal systemParameter,
        StoreTimelineService storeTimelineService,
        PrcConfigRepository prcConfigRepository,
        PricerPrcInstaller pricerPrcInstaller
    ) {
        // Creators are keyed by generated file name so later status and download calls can find
        // them; the map is built with a limit argument of 20.
        this.prcCreators = new LimitedHashMap<>(20);
        this.prcHistoryRepository = prcHistoryRepository;
        this.dbFactory = dbFactory;
        this.systemParameter = systemParameter;
        this.storeTimelineService = storeTimelineService;
        this.prcConfigRepository = prcConfigRepository;
        this.pricerPrcInstaller = pricerPrcInstaller;
    }

    @Override
    @Transactional
    public void init() {
        ServerVersion serverVersion = VersionParser.getServerVersion();
        // Computed before any save, so a new row cannot turn an installation into an upgrade:
        // empty history and no upgrade-utility.txt marker means "Installation", anything else
        // "Upgrade".
        boolean isNewInstall = prcHistoryRepository.getAllHistory().isEmpty() && !upgradeLogExists();
        // At most one row per build number, so restarting the same build adds nothing and only a
        // changed build number adds a row.
        if (prcHistoryRepository.findUpgradeByBuildNumber(serverVersion.getBuildNumber()) == null) {
            // The current epoch milliseconds serve as the row's unique id.
            String uniqueId = String.valueOf(System.currentTimeMillis());
            String comment = isNewInstall ? "Installation" : "Upgrade";
            prcHistoryRepository.save(
                new PrcHistoryEntity(
                    0,
                    uniqueId,
                    "Acme Engineering",
                    LocalDate.now().toString(),
                    comment,
                    serverVersion.getRevision(),
                    serverVersion.getVersion(),
                    serverVersion.getBuildNumber(),
                    "",
                    new Date()
                )
            );
            // The timeline event is only added together with a new history row, so each build
            // number is reported once.
            storeTimelineService.addTimelineEvent(StoreTimelineEventType.SERVER_BUILD_NUMBER, serverVersion.getBuildNumber());
        }
    }

    private boolean upgradeLogExists() {
        return new File(R3ServerFileUtil.R3Folder.PRICER_HOME.getAbsolutePath() + File.separator + "upgrade-utility.txt").exists();
    }

    /**
     * Returns false when the installer rejects the file or the checksum cannot be stored; a
     * missing file ends the process with exit status 1 instead of returning.
     */
    @Override
    public boolean install(String path, boolean noArchive) {
        File prcFile = new File(path);
        if (prcFile.exists()) {
            log.info("I36876 : Starting for installation of prc ");
            try {
                PricerPrcInstaller.PrcInstallResult result = pricerPrcInstaller.install(prcFile, noArchive);

                // Any result other than SUCCESS stops here, before the cache refresh and checksum
                // update.
                if (!result.equals(PricerPrcInstaller.PrcInstallResult.SUCCESS)) {
                    log.error("E36913 : Failed to install supplied prc, installer returned: {}", result.name());
                    return false;
                }
                // Refreshes cached system parameters so later reads see the values the PRC just
                // installed.
                systemParameter.invalidateAndReplaceCache();
            } catch (NotValidPrcException ex) {
                log.error("E36882 : The prc file is not a valid prc! {}", ex.getMessage(), ex);
                return false;
            }

            try {
                // The SHA-1 of the whole file, as a hex string, becomes the stored configuration
                // checksum.
                String prcChecksum = Files.hash(prcFile, Hashing.sha1()).toString();
                // A refused update returns false even though the PRC itself is already installed.
                if (!systemParameter.updateConfigurationChecksumForPrc(prcChecksum)) {
                    log.error("L46132 : Failed to update system parameter INSTALLED_CONFIGURATION_CHECKSUM");
                    return false;
                }
            } catch (IOException ex) {
                // Failing to read the file for hashing is only a warning; the method still reports
                // success.
                log.warn("L45645 : Failed to update system parameter INSTALLED_CONFIGURATION_CHECKSUM", ex);
            }

            log.info("L45227 : Prc {} installed successfully", prcFile);
            return true;
        } else {
            // A missing file is logged, reported on standard error, and then the JVM exits with
            // status 1.
            log.error("E36877 : The prc file pointed at does not exists or is nor readable! {}", prcFile.getAbsolutePath());
            System.err.println("Prc file does not exist!");
            System.exit(1);
        }
        return true;
    }

    /**
     * Throws IllegalArgumentException for a null config; otherwise returns the file the creator
     * produced.
     */
    @Override
    public File generatePrc(PricerPrcConfiguration config, boolean compressed) {
        if (config == null) {
            throw new IllegalArgumentException("Name cannot be null!");
        }

        // A creator is fetched from the Spring context per call and configured before genPrcFile,
        // which needs the config.
        PrcCreator prcCreator = PricerApplicationContextHolder.getBean(PrcCreator.class);
        prcCreator.setConfig(config);
        File prcFile = prcCreator.genPrcFile(compressed);

        // Registered under the produced file's name, which is the key getStatus and getPrcFile
        // later look up.
        prcCreators.put(prcFile.getName(), prcCreator);

        return prcFile;
    }

    /**
     * The name must pass getPrcFileName's checks and have status COMPLETED, otherwise an exception
     * is thrown; the whole file is read into memory.
     */
    @Override
    public byte[] getPrcFile(String fileName) {
        if (fileName == null) {
            throw new IllegalArgumentException("Name cannot be null!");
        }

        // A creator still running, a creator whose file is missing, or a name with neither creator
        // nor file all fail here.
        if (getStatus(fileName) != Status.COMPLETED) {
            throw new IllegalStateException("Unknown or incomplete PRC file.");
        }
        File file = getPrcFileName(fileName);
        try (InputStream inputStream = new FileInputStream(file)) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException ex) {
            // A read failure after the status check yields null rather than an exception.
            return null;
        }
    }

    /**
     * Goes through getPrcFileName first, so an invalid name throws IllegalArgumentException
     * instead of returning UNKNOWN.
     */
    @Override
    public Status getStatus(String name) {
        return getStatus(getPrcFileName(name));
    }

    /**
     * Accepts only a plain file name and returns it inside the PRC folder: "x.prc" passes, while
     * "", ".", "..", "../x.prc" or "a\\b.prc" throw IllegalArgumentException, so the result never
     * leaves that folder.
     */
    private File getPrcFileName(String name) {
        if (name == null || name.isEmpty() || !name.equals(new File(name).getName()) || name.equals(".") || name.equals("..")
            || name.contains("/") || name.contains("\\")) {
            throw new IllegalArgumentException("Invalid PRC file name.");
        }
        return new File(PrcCreator.getPrcFolder(), name);
    }

    /**
     * Only the name part of the file is used to find the creator, and the file's existence decides
     * the finished states.
     */
    @Override
    public Status getStatus(File file) {
        // A creator that is no longer running, with no file, is taken to mean generation failed.
        PrcCreator prcCreator = prcCreators.get(file.getName());
        if (prcCreator != null) {
            if (prcCreator.isRunning()) {
                return PrcServiceImpl.Status.RUNNING;
            } else if (file.exists()) {
                return PrcServiceImpl.Status.COMPLETED;
            } else {
                return PrcServiceImpl.Status.FAILED;
            }
        } else if (file.exists()) {
            return PrcServiceImpl.Status.COMPLETED;
        }
        return PrcServiceImpl.Status.UNKNOWN;
    }

    /**
     * Returns false for a null config, a folder that cannot be created, a failed move of the
     * generated file, or an IOException from pruning.
     */
    @Override
    public boolean systemBackup(PricerPrcConfiguration config) {
        if (config == null) {
            log.error("E37014 : Cannot handle null as config!");
            return false;
        }
        File backupFile = new File(DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getDatabaseBackupFullFilePath());
        File folder = backupFile.getParentFile();
        // The backup file name must contain a dot; everything before the last dot becomes the
        // prefix, so "pricer.bak" gives "pricer", and the result is "pricer-" plus the date suffix
        // plus the PRC extension.
        String backupFileName = backupFile.getName().substring(0, backupFile.getName().lastIndexOf("."));
        String fileName = backupFileName + '-' + FileDirUtils.getFileDateSuffix() + R3ServerFileUtil.R3FileExtension.PRC.getExt();
        // mkdirs only runs when the folder is missing; its failure aborts before any PRC is
        // generated.
        if (!folder.exists() && !folder.mkdirs()) {
            log.error("E37013 : Failed to create target folder for storage of prc at: {}", folder.getAbsolutePath());
            return false;
        }
        File finalFile = new File(folder, fileName);

        try {
            File tempPrc = null;
            boolean failed = false;
            // The PRC is written uncompressed to the creator's work location and then moved to the
            // dated name.
            tempPrc = generatePrc(config, false);
            // renameTo can fail, for example across file systems; the failure is noted but cleanup
            // still runs before returning.
            if (!tempPrc.renameTo(finalFile)) {
                failed = true;
                log.error("E37010 : Failed to move prc to target at: {}", finalFile.getAbsolutePath());
            }
            // Removes the work file if it is still there after the move, so a failed rename leaves
            // no copy behind.
            if (tempPrc.exists() && !tempPrc.delete()) {
                log.error("E37011 : Failed to remove work-prc: {}", tempPrc.getAbsolutePath());
            }

            if (failed) {
                return false;
            }

            // Keep only the configured number of backups with this name prefix
            FileDirUtils.limitFiles(
                DBConfigController.getSingleton().getDatabaseBackUpDir(),
                DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getNumberOfBackupsSaved(),
                (dir, name) -> {
                    // The prefix match ignores case, so "PRICER-..." and "pricer-..." files both
                    // count toward the retained number.
                    return name.toUpperCase().startsWith(backupFileName.toUpperCase());
                },
                FileDirUtils.dateComparator
            );
        } catch (IOException ex) {
            // Reached only from pruning; the new backup has already been written when false is
            // returned.
            log.error("E37012 : Error from FileDirUtils.limitFiles: {}", ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    /**
     * A null type returns every configuration; built-in ones come first, then stored ones in
     * repository order.
     */
    @Override
    public List<PricerPrcConfiguration> getPrcConfigurations(PrcType type) {
        List<PricerPrcConfiguration> configurations = new ArrayList<>();
        if (type == null || type.equals(PrcType.BACKUP)) {
            configurations.add(getFullBackupConfiguration(FULL_SYSTEM_BACKUP.getHeaderName(), FULL_SYSTEM_BACKUP.getDescription()));
        }
        if (type == null || type.equals(PrcType.CONFIGURATION)) {
            configurations.add(getCustomerConfiguration(CUSTOMER_CONFIGURATION.getHeaderName(), CUSTOMER_CONFIGURATION.getDescription()));
        }

        StreamSupport
            .stream(prcConfigRepository.findAll().spliterator(), false)
            .map(PrcConfigEntity::convertToModel)
            .filter(Objects::nonNull)
            .forEach(config -> {
                PricerPrcConfiguration adjustedConfig = config;
                // Stored configurations without a type are reported as BACKUP copies, so they
                // match a BACKUP filter.
                if (adjustedConfig.getType() == null) {
                    adjustedConfig = config.getCopy(PrcType.BACKUP);
                }
                // Filtering happens after that adjustment, so typeless entries never appear under
                // CONFIGURATION.
                if (type == null || adjustedConfig.getType().equals(type)) {
                    configurations.add(adjustedConfig);
                }
            });
        return configurations;
    }

    /**
     * Creates or updates by name, so saving a config with an existing name replaces that entry
     * instead of adding a second one.
     */
    @Override
    @Transactional
    public void savePrcConfiguration(PricerPrcConfiguration value) {
        Optional<PrcConfigEntity> existing = prcConfigRepository.findByName(value.getName());
        if (existing.isPresent()) {
            // The entity is managed within this transaction, so its changes are written on commit
            // without another save call.
            existing.get().update(value);
        } else {
            prcConfigRepository.save(new PrcConfigEntity(value));
        }
    }

    @Override
    @Transactional
    public void deletePrcConfiguration(PricerPrcConfiguration value) {
        prcConfigRepository.deleteByName(value.getName());
    }

    /**
     * Returns database tables not in PRICER_TABLE_NAMES, compared ignoring case, keeping the
     * database's spelling.
     */
    @Override
    public List<String> getCustomTables() {
        List<String> customTables = new ArrayList<>();
        try {
            List<String> tableNames = dbFactory.getAllPricerTableNames();
            boolean found;
            for (String tablename : tableNames) {
                found = false;
                for (String pricerTableName : PRICER_TABLE_NAMES) {
                    if (tablename.equalsIgnoreCase(pricerTableName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    customTables.add(tablename);
                }
            }
        } catch (SQLException ex) {
            log.error("E36995 : Failed to get list of table names! {}", ex.getMessage(), ex);
        }
        return customTables;
    }

    @Override
    public PricerPrcConfiguration getPrcConfiguration(String name) {
        // The built-in names are checked before the repository, so a stored config with one of
        // these names is never returned here.
        if (name.equals(FULL_SYSTEM_BACKUP.getHeaderName())) {
            return getFullBackupConfiguration(FULL_SYSTEM_BACKUP.getHeaderName(), FULL_SYSTEM_BACKUP.getDescription());
        } else if (name.equals(CUSTOMER_CONFIGURATION.getHeaderName())) {
            return getCustomerConfiguration(CUSTOMER_CONFIGURATION.getHeaderName(), CUSTOMER_CONFIGURATION.getDescription());
        } else {

            Optional<PrcConfigEntity> prcConfigOptional = prcConfigRepository.findByName(name);
            if (!prcConfigOptional.isPresent()) {
                log.error("E37008 : Configuration does not exist! ({})", name);
                // An unknown name is logged and gives null rather than an exception.
                return null;
            }
            return prcConfigOptional.get().convertToModel();
        }
    }

    /**
     * Converts every stored history row to its model, in the order the repository returns them.
     */
    @Override
    public List<PrcHistory> getHistory() {
        return prcHistoryRepository.getAllHistory().stream().map(PrcHistoryEntity::convertToModel).collect(Collectors.toList());
    }
}
