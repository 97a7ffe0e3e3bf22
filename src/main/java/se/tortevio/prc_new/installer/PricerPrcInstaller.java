/*
 * Installs a PRC archive (a ZIP/JAR file) into the running server. install first checks the
 * manifest in validate, then install_1_1 reads each known entry from the archive and hands it to
 * the matching service, in a fixed order. The ESL configuration is read first but applied late,
 * after item properties, text adapter and web UI data, scheduled jobs and fonts. This lets print
 * settings and poster designs resolve against the updated model set. Serialized entries are read
 * through PrcDataInputStream and JSON entries through Jackson mappers; the legacy
 * PrcOldStyleInstaller step decides the final result, and link–model references and the
 * prc_history table are updated last with SQL.
 */
package se.tortevio.prc_new.installer;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcher;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcherRule;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.eslconfig.configpojo.ESLConfigExport;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.job.scheduler.JobScheduler;
import se.tortevio.job.scheduler.jpa.DeletedScheduledJob;
import se.tortevio.jpa.repositories.DeletedScheduledJobRepository;
import se.tortevio.poster.PosterServiceInternal;
import se.tortevio.prc_new.beans.PrintHost;
import se.tortevio.prc_new.beans.PrintModel;
import se.tortevio.prc_new.installer.compability.PrcOldStyleInstaller;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.serialization.CustomObjectMapper;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;
import se.tortevio.serverapi.print.RemotePrintHost;
import se.tortevio.serverapi.print.RemotePrintModel;
import se.tortevio.systemfonts.SystemFontService;
import se.tortevio.textfileadaptor.TextAdapterConfigService;
import se.tortevio.webserver.UiConfigurationServiceInternal;

@Service
public class PricerPrcInstaller {

	private static final Logger log = LogManager.getLogger(PricerPrcInstaller.class);
	/**
	 * The only Implementation-Version a DRIVER-type PRC may carry; validate rejects any other
	 * value, and DRIVER PRCs skip the build-number check.
	 */
	private static final String DRIVER_VERSION = "1.1";

	private final ItemPropertyServiceInternal itemPropService;
	private final PrinterConfigurationServiceInternal printerService;
	private final TextAdapterConfigService textAdapterConfigService;
	private final UiConfigurationServiceInternal uiConfigurationService;
	private final ESLConfigurationService configService;
	private final SystemFontService systemFontService;
	/**
	 * Used only by the two job import methods, together with deletedScheduledJobRepository.
	 */
	private final JobScheduler jobScheduler;
	private final DeletedScheduledJobRepository deletedScheduledJobRepository;
    private final PosterServiceInternal posterService;

    @Autowired
    public PricerPrcInstaller(ItemPropertyServiceInternal itemPropService,
                              PrinterConfigurationServiceInternal printerService,
                              TextAdapterConfigService textAdapterConfigService,
                              UiConfigurationServiceInternal uiConfigurationService,
                              ESLConfigurationService configService,
                              @Lazy SystemFontService systemFontService,
                              JobScheduler jobScheduler,
                              DeletedScheduledJobRepository deletedScheduledJobRepository,
                              PosterServiceInternal posterService) {

        this.itemPropService = itemPropService;
        this.printerService = printerService;
        this.textAdapterConfigService = textAdapterConfigService;
        this.uiConfigurationService = uiConfigurationService;
        this.configService = configService;
        // systemFontService is injected through @Lazy, so Spring supplies a proxy and resolves the
        // real bean only when it is first called, here in installFonts.
        this.systemFontService = systemFontService;

        this.jobScheduler = jobScheduler;
        this.deletedScheduledJobRepository = deletedScheduledJobRepository;
        this.posterService = posterService;
    }

    /**
     * install_1_1 only ever produces SUCCESS or FAILED, and SUCCESS comes solely from the legacy
     * install_1_0 step.
     */
    public enum PrcInstallResult {
		FAILED, SUCCESS, NOT_IMPLEMENTED
	}

	/**
	 * Rejects an archive before anything is written. A Lab-Version attribute is refused unless
	 * this server is itself a lab build. Prc-Type DRIVER only needs Implementation-Version equal
	 * to DRIVER_VERSION. Any other type must carry a Build-Number equal to the server's, and a
	 * BACKUP type is accepted only when isBackup is true.
	 */
	private void validate(File prcFile, boolean isBackup) throws NotValidPrcException {
		try (ZipFile file = new ZipFile(prcFile)) {
			Attributes attributes = VersionParser.readManifest(file).getMainAttributes();
			String labString = attributes.getValue("Lab-Version");
			if (labString != null && ! JarVersionParser.isLabVersion()) {
				log.error("E90192 : INVALID PRC");
				throw new NotValidPrcException("This prc was generated on a LAB installation and is not compatible. Source version: " + labString);
			}

			String prcType = attributes.getValue("Prc-Type");
			if ("DRIVER".equals(prcType)) {
				String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				if(!DRIVER_VERSION.equals(version)) {
					throw new NotValidPrcException("Version of the driver prc is incompatible with this server version.");
				}
			} else {
				if( PricerPrcConfiguration.PrcType.BACKUP.name().equals(prcType) && !isBackup ) {
					throw new NotValidPrcException("A backup cannot be imported into an existing installation");
				}

				String buildNumber = VersionParser.getServerVersion().getBuildNumber();
				String buildNumberFileString = attributes.getValue("Build-Number");
				checkBuildNumber(buildNumber, buildNumberFileString);
			}
		} catch (ZipException e) {
			// ZipException is a subclass of IOException, so its catch has to come before the
			// IOException one or the code would not compile; it only changes the logged code.
			log.error("E36878 : Could not read Prc archive! {}", e.getMessage(), e);
			// The new exception takes e.getCause(), not e, so the original exception itself
			// appears only in the log.
			throw new NotValidPrcException("Could not read Prc archive!", e.getCause());
		} catch (IOException e) {
			log.error("E36879 : Could not read Prc archive! {}", e.getMessage(), e);
			throw new NotValidPrcException("Could not read Prc archive!", e.getCause());
		} catch(IllegalArgumentException e) {
			log.error("E36883 : Could not read Prc archive! {}", e.getMessage(), e);
			throw new NotValidPrcException("Could not read Prc archive!", e.getCause());
		}
	}

	/**
	 * An exact, case-sensitive string match. A server build "512" rejects a PRC stamped "0512",
	 * because the two are compared as text, not as numbers. A missing attribute is rejected first
	 * with its own message.
	 */
	void checkBuildNumber(String actualBuildNumber, String prcBuildNumber) throws NotValidPrcException {
		if(prcBuildNumber == null) {
			throw new NotValidPrcException("Could not find a valid build number for this Prc,therefore cannot match the system build number.");
		}
		if (!actualBuildNumber.equals(prcBuildNumber)) {
			throw new NotValidPrcException("Build number from Prc does not match the installed build number (prc)" + actualBuildNumber + "(" + prcBuildNumber + ").");
		}
	}

	/**
	 * validate throws before any service is touched. The actual import is always install_1_1,
	 * which itself calls install_1_0 partway through.
	 */
	public PrcInstallResult install(File prcFile, boolean isBackup) throws NotValidPrcException {
		validate(prcFile, isBackup);

		return install_1_1(prcFile);

	}

	/**
	 * Runs only from inside install_1_1, after poster designs. It passes the archive path and the
	 * PRICER_HOME system property, falling back to the R3ServerFileUtil PRICER_HOME folder when
	 * the property is unset. Its boolean outcome maps directly to SUCCESS or FAILED.
	 */
	private PrcInstallResult install_1_0(File file) {
		PrcOldStyleInstaller prcInstaller = new PrcOldStyleInstaller();
		if(prcInstaller.startInstallUserConfiguration(file.getAbsolutePath(), System.getProperty("PRICER_HOME", R3ServerFileUtil.R3Folder.PRICER_HOME.getAbsolutePath()), configService)) {
			return PrcInstallResult.SUCCESS;
		} else {
			return PrcInstallResult.FAILED;
		}
	}

	/**
	 * Returns FAILED as soon as the item, text adapter, web UI or scheduled-job step fails; steps
	 * already done stay applied. ESL configuration and print-setting class errors are only logged.
	 * An IOException or RuleConversionSetupViolation from elsewhere in the body reaches the outer
	 * catches and gives FAILED. When the body runs to the end, the result is whatever install_1_0
	 * returned.
	 */
	private PrcInstallResult install_1_1(File file) {
		ESLConfig config = null;
		ESLConfigExport configExport = null;
		ESLConfigImporter configImporter = null;
		try (JarFile jarFile = new JarFile(file)) {
			JarEntry entry;
			try {
				// Entry names are built with File.separator; getJarEntry retries with the other
				// separator, so names stored with either separator are found.
				entry = getJarEntry("EslConfig" + File.separator + "EslConfig.dat", jarFile);
				if (entry != null) {
					// PrcDataInputStream refuses classes outside the allowed packages with
					// InvalidClassException. Being an IOException, that is not caught by the inner
					// catch and fails the whole install through the outer one.
					try (InputStream stream = jarFile.getInputStream(entry); ObjectInputStream ois = new PrcDataInputStream(stream)) {
						configExport = (ESLConfigExport) ois.readObject();
					}
				}

				if (configExport != null) {
					// Reloading before getFullConfig means config reflects the configuration now
					// stored on the server; the same object is used later for the ECLINK model
					// remapping.
					configService.clearAndReload();
					config = configService.getFullConfig();
					configImporter = new ESLConfigImporter(configService, config, configExport);
				}
			} catch (ClassNotFoundException | RemoteException | RuleConversionSetupViolation ex) {
				// A missing class or remote failure only leaves configImporter null, and the
				// install continues without importing the ESL configuration.
				log.error("E80069 : Could not find imported class {}", ex.getMessage(), ex);
			}
			entry = getJarEntry("Item" + File.separator + "ItemProperty.dat", jarFile);
			if (entry != null) {
				try (InputStream stream = jarFile.getInputStream(entry)) {
					itemPropService.importFromInputStream(stream);
				} catch (IOException ex) {
					log.error("E36943 : Failed to import item properties from Prc archive! {}", ex.getMessage(), ex);
					return PrcInstallResult.FAILED;
				}
			}
			entry = getJarEntry(PrcPaths.TEXTADAPTER_DATA, jarFile);
			if (entry != null) {
				try (InputStream stream = jarFile.getInputStream(entry)) {
					textAdapterConfigService.importFromInputStream(stream);
				} catch (IOException ex) {
					log.error("L44982 : Failed to import text adapter config from Prc archive! {}", ex.getMessage(), ex);
					return PrcInstallResult.FAILED;
				}
			}
			entry = getJarEntry(PrcPaths.WEBUICONFIG_DATA, jarFile);
			if (entry != null) {
				try (InputStream stream = jarFile.getInputStream(entry)) {
					uiConfigurationService.importFromInputStream(stream);
				} catch (IOException ex) {
					log.error("L44988 : Failed to import webuiconfig from Prc archive! " + ex.getMessage(), ex);
					return PrcInstallResult.FAILED;
				}
			}
			// Scheduled jobs are imported before deleted-job markers. importDeletedScheduledJobs
			// removes current jobs by name, so a job the archive both schedules and lists as
			// deleted ends up removed.
			if (!importScheduledJobs(jarFile)) {
				return PrcInstallResult.FAILED;
			}

			if (!importDeletedScheduledJobs(jarFile)) {
				return PrcInstallResult.FAILED;
			}

			systemFontService.installFonts(jarFile);


			try {
				// configExport is non-null whenever configImporter is, so the second check only
				// skips exports that carry no config.
				if (configImporter != null && configExport.getConfig() != null) {
					configImporter.doImport();
				}
				// This runs after the ESL import, so printer models are matched by name against a
				// model list that now includes the imported models. Its ClassNotFoundException is
				// only logged, but an IOException escapes to the outer catch.
				importPrintSettings(jarFile);
			} catch (ApiConstraintViolationException | ClassNotFoundException ex) {
				log.error("E80064 : Failed to import printer configuration {}", ex.getMessage(), ex);
			}

            installPosterDesigns(jarFile);

            // The legacy step's result is kept and returned at the end; the ECLINK update, the
            // history row and the Item folder removal run regardless of it.
            PrcInstallResult oldStyleFailed = install_1_0(file);

			// Runs only when the archive contains the ECLINK script entry and the ESL config was
			// loaded. Each map entry moves link rows from the key's id to the model's id. For key
			// id 5 and model id 12, the statement is UPDATE `ECLINK` SET ECMODEL_ID=12 WHERE
			// ECMODEL_ID=5. All statements are committed together after the loop, and an
			// SQLException is only logged.
			entry = getJarEntry("Database Scripts" + File.separator + "ECLINK.sql", jarFile);
			if (entry != null && config != null) {
				log.info("I80083 : updating link - model references.");
				try (QueryExecutor queryExecutor = new QueryExecutor(true)) {
					for (Map.Entry<ConfigId, ESLModel> modelEntry : config.getCiToESLModel().entrySet()) {
						String cmd = "UPDATE `ECLINK` SET ECMODEL_ID=" + modelEntry.getValue().getId().getId() + " WHERE ECMODEL_ID=" + modelEntry.getKey().getId();
						queryExecutor.executeUpdate(cmd);
					}
					queryExecutor.commit_transaction();
				} catch (SQLException ex) {
					log.error("E80084 : Failed to update link - model ref: {}", ex.getMessage(), ex);
				}
			}
			// The install is recorded in prc_history even when install_1_0 reported FAILED.
			updateVersionHistory(file);

			// A failed delete of the Item folder is only logged and does not change the returned
			// result.
			String itemConfigFolder = R3ServerFileUtil.R3Folder.PRICER_HOME.getAbsolutePath() + File.separator + "Item";
			try {
				FileDirUtils.deleteDirectory(itemConfigFolder);
			} catch (IOException ex) {
				log.error("E37009 : Failed to remove Item folder at " + itemConfigFolder, ex);
			}

			return oldStyleFailed;
		} catch (IOException ex) {
			// Reached when the archive cannot be opened or read, including a rejected class in
			// serialized data and read errors from print settings or poster designs.
			log.error("E36941 : Failed to open Prc archive! " + ex.getMessage(), ex);
		} catch(RuleConversionSetupViolation ex) {
			log.error("E70219 : Failed to install Prc archive! " + ex.getMessage(), ex);
		}
		return PrcInstallResult.FAILED;
	}

	/**
	 * Applies the archive's list of deleted job names in three passes over normalized names. It
	 * removes current scheduled jobs whose name is listed, clears the deleted mark on stored names
	 * the archive does not list, then marks every listed name as deleted. A missing entry counts
	 * as success. A read or removal error returns false and skips the later passes.
	 */
	private boolean importDeletedScheduledJobs(JarFile jarFile) {
		List<DeletedScheduledJob> jobs;
		JarEntry jarEntry = getJarEntry(PrcPaths.DELETED_SCHEDULED_JOBS, jarFile);
		if(jarEntry == null) {
			return true;
		}
		try (InputStream inputStream = jarFile.getInputStream(jarEntry)) {
			jobs = new CustomObjectMapper().readValue(inputStream, new TypeReference<List<DeletedScheduledJob>>() {});
		} catch (IOException e) {
			log.error("L46630 : Failed to import deleted scheduled jobs from Prc archive! " + e.getMessage(), e);
			return false;
		}

		// Names are compared only after DeletedScheduledJob.normalizeName, both here and against
		// current jobs, so two spellings that normalize alike count as the same job; the Set also
		// drops duplicates.
		Set<String> archivedJobNames = jobs.stream().map(DeletedScheduledJob::getJobName).map(DeletedScheduledJob::normalizeName).collect(Collectors.toSet());
		List<RemoteScheduledJob> currentJobs = jobScheduler.getAllScheduledJobs();
		for(RemoteScheduledJob currentJob : currentJobs) {
			if(archivedJobNames.contains(DeletedScheduledJob.normalizeName(currentJob.getName()))) {
				try {
					jobScheduler.removeScheduledJob(currentJob.getId());
				} catch (SchedulerException e) {
					log.error("L46633 : Couldn't remove job with id "+currentJob.getId()+" and name "+currentJob.getName(), e);
					return false;
				}
			}
		}

		// Stored names the archive does not list lose their deleted mark before the listed names
		// are marked below.
		Iterable<DeletedScheduledJob> allDeletedJobs = deletedScheduledJobRepository.findAll();
		for (DeletedScheduledJob job : allDeletedJobs) {
			if (!archivedJobNames.contains(DeletedScheduledJob.normalizeName(job.getJobName()))) {
				deletedScheduledJobRepository.markJobNameAsNotDeleted(job.getJobName());
			}
		}

		for (String jobName : archivedJobNames) {
			deletedScheduledJobRepository.markJobNameAsDeleted(jobName);
		}
		return true;
	}

	/**
	 * Replaces scheduled jobs by name: every current job whose normalized name matches an archived
	 * one is removed, then each archived job is scheduled. A missing entry returns true. The first
	 * read, removal or scheduling error returns false, and jobs already removed or scheduled stay
	 * that way.
	 */
	private boolean importScheduledJobs(JarFile jarFile) {
		List<RemoteScheduledJob> jobs;
		JarEntry jarEntry = getJarEntry(PrcPaths.SCHEDULED_JOBS, jarFile);
		if(jarEntry == null) {
			return true;
		}
		try (InputStream inputStream = jarFile.getInputStream(jarEntry)) {
			jobs = new CustomObjectMapper().readValue(inputStream, new TypeReference<List<RemoteScheduledJob>>() {});
		} catch (IOException e) {
			log.error("L46629 : Failed to import scheduled jobs from Prc archive! " + e.getMessage(), e);
			return false;
		}

		Set<String> archivedJobNames = jobs.stream().map(RemoteScheduledJob::getName).map(DeletedScheduledJob::normalizeName).collect(Collectors.toSet());
		List<RemoteScheduledJob> currentJobs = jobScheduler.getAllScheduledJobs();
		for(RemoteScheduledJob currentJob : currentJobs) {
			if(archivedJobNames.contains(DeletedScheduledJob.normalizeName(currentJob.getName()))) {
				try {
					jobScheduler.removeScheduledJob(currentJob.getId());
				} catch (SchedulerException e) {
					log.error("L46631 : Couldn't remove job with id {} and name {}", currentJob.getId(), currentJob.getName(), e);
					return false;
				}
			}
		}
		for(RemoteScheduledJob job : jobs) {
			try {
				// The job's id is set to null before scheduling, so ids from the archive are not
				// carried into this server's scheduler.
				jobScheduler.scheduleJob(job.withId(null));
			} catch (SchedulerException e) {
				log.error("L46634 : Couldn't schedule job "+job.getName(), e);
				return false;
			}
		}
		return true;
	}


    /**
     * Imports poster designs by name. Designs whose name belongs to a saved (non-negative)
     * template overwrite it, and all others are saved as new. Switchers whose rules still point at
     * negative, unsaved template ids are then re-pointed at the ids those names got after saving.
     * The ESL config is reloaded first, even when the archive has no poster entry.
     */
    private void installPosterDesigns(JarFile jarFile) throws IOException, RuleConversionSetupViolation {

        configService.clearAndReload();
        JarEntry entry = getJarEntry("PosterDesign" + File.separator + "PosterDesign.dat", jarFile);
        if(entry == null) {
            return;
        }
        try (InputStream inputStream = jarFile.getInputStream(entry)) {

            Collection<PosterTemplateBase> templates = posterService.getAllPosterTemplates();

            // With duplicate template names, the last template read wins in both maps.
            Map<String, Integer> nameToId = new HashMap<>();
            Map<String, Integer> nameToModelId = new HashMap<>();

            for (PosterTemplateBase template : templates) {
                nameToId.put(template.getName(), template.getId());
                nameToModelId.put(template.getName(), template.getModelId());
            }

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
            // PosterTemplateBaseDeserializer gets this same mapper, and
            // PosterSwitcherRuleDeserializer gets nameToId, the name-to-id map of templates
            // already on the server, built before reading.
            SimpleModule module = new SimpleModule("PosterDesign", new Version(1, 0, 0, null));

            module.addDeserializer(PosterTemplateBase.class, new PosterTemplateBaseDeserializer(mapper));
            module.addDeserializer(PosterSwitcherRule.class, new PosterSwitcherRuleDeserializer(nameToId));

            mapper.registerModule(module);
            List<PosterTemplateBase> posters = mapper.readValue(inputStream, new TypeReference<List<PosterTemplateBase>>() {});


            //Remember the names of designs that have negative (unsaved) ids
            Map<Integer, String> unsavedIdToName = new HashMap<>();
            for (Map.Entry<String, Integer> nameIdPair : nameToId.entrySet()) {
                if (nameIdPair.getValue() < 0) {
                    unsavedIdToName.put(nameIdPair.getValue(), nameIdPair.getKey());
                }
            }

            //Update ids when the name of designs is an existing name. And clear ids on the rest
            for (PosterTemplateBase template : posters) {
                Integer existingId = nameToId.get(template.getName());
                Integer existingModelId = nameToModelId.get(template.getName());

                // A name matched to id 7 keeps id 7 and its model id, so the save overwrites that
                // template. An unknown name, or one held only by an unsaved design with id -2,
                // gets id 0 and model id 0.
                if (existingId != null && existingId >= 0) {
                    template.setId(existingId);
                    template.setModelId(existingModelId);
                } else {
                    template.setId(0);
                    template.setModelId(0);
                }
            }

            for (PosterTemplateBase poster : posters) {
                // Every template is saved before switchers are updated, so any design a switcher
                // rule refers to already has its final id in the lookup below.
                posterService.savePosterTemplate(poster, true);
            }

            // All templates are re-read, not only the imported ones, so switchers already on the
            // server are updated too.
            templates = posterService.getAllPosterTemplates();

            Map<String, Integer> nameToSavedId = new HashMap<>();

            for (PosterTemplateBase template : templates) {
                nameToSavedId.put(template.getName(), template.getId());
            }

            //Fixup/update switcher with saved ids
            for (PosterTemplateBase template : templates) {
                if (template instanceof PosterSwitcher) {
                    boolean needUpdate = false;
                    PosterSwitcher switcher = (PosterSwitcher) template;
                    for (PosterSwitcherRule rule : switcher.getTemplateRules()) {
                        // A negative id is resolved through its old unsaved name. If a rule holds
                        // -3 and -3 belonged to "Sale", which was saved as id 17, the rule becomes
                        // 17.
                        if (rule.getTemplateId() < 0) {
                            rule.setTemplateId(nameToSavedId.get(unsavedIdToName.get(rule.getTemplateId())));
                            needUpdate = true;
                        }
                    }
                    // Each changed switcher is saved once, after all its rules have been updated.
                    if (needUpdate) {
                        posterService.savePosterTemplate(switcher, true);
                    }
                }
            }
        }
    }

    /**
     * Merges archived printer settings into the server's print configuration. Hosts are matched by
     * host name, and an unknown host is added with an empty model list. Each archived model is
     * matched to an ESL model by name, then either replaces the host's configuration for that
     * model id or is appended. The merged list is saved only when the archive held at least one
     * host.
     */
    private void importPrintSettings(JarFile jarFile) throws IOException, ClassNotFoundException {
		List<PrintHost> printHostList = null;
		JarEntry entry = getJarEntry("PrintConfig" + File.separator + "PrintConfig.dat", jarFile);
		if (entry != null) {
			try (InputStream stream = jarFile.getInputStream(entry); ObjectInputStream ois = new PrcDataInputStream(stream)) {
				printHostList = (List<PrintHost>) ois.readObject();
			}

	        List<ESLModel> eslModels = configService.getAllModels();

			if (printHostList != null && printHostList.size() > 0) {
				// The service's list is copied into a new ArrayList so that new hosts can be
				// appended before saving.
				List<PrintHostConfiguration> printHostConfigList = new ArrayList<>(printerService.getPrinterConfiguration());
				for (PrintHost printHost : printHostList) {
					//Prefer the database host configuration, use all the other properties from the archive
					PrintHostConfiguration newHostConfig = null;
					for (PrintHostConfiguration printHostConfig : printHostConfigList) {
						if (printHostConfig.getHostname().equals(printHost.getHostName())) {
							newHostConfig = printHostConfig;
							break;
						}
					}
					if (newHostConfig == null) {
						List<PrintModelConfiguration> modelList = new ArrayList<>();
						newHostConfig = new RemotePrintHost(printHost.getHostName(), printHost.getLinkDepartment(), printHost.getAlias(), modelList);
						printHostConfigList.add(newHostConfig);
					}

	                for (PrintModel model : printHost.getModels()) {
	                    // -1 stays when no ESL model has this name, and such models are still
	                    // stored with id -1. If several models share the name, the last one in the
	                    // list wins.
	                    int modelId = -1;

	                    for (ESLModel eslModel : eslModels) {
	                        if (eslModel.getName().equals(model.getModelName())) {
	                            modelId = eslModel.getId().getId();
	                        }
	                    }

	                    RemotePrintModel newModelConfig = null;

	                    // Model configs are compared by model id. The loop breaks right after
	                    // removing and adding, so iteration never continues over the list it just
	                    // changed.
	                    for (PrintModelConfiguration printModelConfig : newHostConfig.getPrintModelConfigurations()) {
	                        if (printModelConfig.getModel() == modelId) {
	                            newHostConfig.getPrintModelConfigurations().remove(printModelConfig);
	                            newModelConfig = new RemotePrintModel(model.isDefaultModel(), modelId, model.getPrinter(), model.getStickerSize());
	                            newHostConfig.getPrintModelConfigurations().add(newModelConfig);
	                            break;
	                        }

	                    }
	                    if (newModelConfig == null) {
	                        newHostConfig.getPrintModelConfigurations().add(new RemotePrintModel(model.isDefaultModel(), modelId, model.getPrinter(), model.getStickerSize()));
	                    }
	                }
				}
				// The full host list, existing and new, is saved in one call.
				printerService.savePrinterConfiguration(printHostConfigList);
			}
		}
	}

	/**
	 * Looks up the entry under the given name and, if it is absent, again with every
	 * File.separator swapped for the other separator. On Linux "Item/ItemProperty.dat" is retried
	 * as "Item\ItemProperty.dat", and on Windows the reverse. Returns null if neither name exists.
	 */
	private JarEntry getJarEntry(String intendedEntry, JarFile jarFile) {
		JarEntry jarEntry = jarFile.getJarEntry(intendedEntry);
		if(jarEntry == null) {
			String fileSeparator = File.separator.equals("/") ? "\\" : "/";
			intendedEntry = intendedEntry.replace(File.separator, fileSeparator);
			jarEntry = jarFile.getJarEntry(intendedEntry);
		}
		return jarEntry;
	}

	/**
	 * Inserts one prc_history row describing the installed archive, using values read from its
	 * manifest. HISTORY_ID is the current time in milliseconds, AUTHOR is always empty, and
	 * EXECUTION_DATE is today's java.sql.Date, written as yyyy-mm-dd. Read and insert failures are
	 * only logged.
	 */
	void updateVersionHistory(File file) {
		try(ZipFile zipFile = new ZipFile(file)) {
			Attributes attributes = VersionParser.readManifest(zipFile).getMainAttributes();
			String historyId = String.valueOf(System.currentTimeMillis());
			String author = "";
			String creationDate = attributes.getValue("Prc-Created");
			String customer = attributes.getValue("Prc-Name");
			String build = attributes.getValue("Build-Number");
			String prcVersion = attributes.getValue("Implementation-Version");
			Date executionDate = new Date(Calendar.getInstance().getTimeInMillis());
			String supportedProducts = attributes.getValue("Prc-Description");
			StringBuilder cmd = new StringBuilder();
			cmd.append("INSERT INTO `prc_history` SET ");
			cmd.append("HISTORY_ID=\"").append(historyId).append("\",");
			cmd.append("AUTHOR=\"").append(author).append("\",");
			// A missing attribute makes escapeSqlValue return null, and StringBuilder.append then
			// writes the text "null" inside the quotes.
			cmd.append("CREATION_DATE=\"").append(escapeSqlValue(creationDate)).append("\",");
			cmd.append("CUSTOMER=\"").append(escapeSqlValue(customer)).append("\",");
			cmd.append("VERSION=\"").append(escapeSqlValue(prcVersion)).append("\",");
			cmd.append("BUILD_NUMBER=\"").append(escapeSqlValue(build)).append("\",");
			cmd.append("SUPPORTED_PRODUCTS=\"").append(escapeSqlValue(supportedProducts)).append("\",");
			cmd.append("EXECUTION_DATE=\"").append(executionDate).append("\";");
			try (QueryExecutor queryExecutor = new QueryExecutor()) {
				queryExecutor.executeUpdate(cmd.toString());
			} catch(SQLException ex) {
				log.error("E37005 : Failed to insert prc history to db. " + ex.getMessage(), ex);
			}
		} catch (IOException e) {
			log.error("L46638 : Failed to read manifest from zip file", e);
		}
	}

	// Escapes a manifest value for use inside a double-quoted SQL string literal
	private static String escapeSqlValue(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a\"b becomes a\\\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Reads PRC data, resolving only the server's own classes, java.* classes and arrays of them or of primitives
	private static class PrcDataInputStream extends ObjectInputStream {

		PrcDataInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// Array markers are stripped before the check. "[Ljava.lang.String;" becomes
			// "java.lang.String;" and passes the java. test, while "[[I" becomes empty and is let
			// through as a primitive array. Non-array names such as "java.util.ArrayList" are
			// unchanged.
			String name = desc.getName().replaceFirst("^\\[+(L|[ZBCDFIJS]$)", "");
			// Any other name is refused before its class is loaded, and reading the stream then
			// fails with InvalidClassException.
			if (!name.isEmpty() && !name.startsWith("se.tortevio.") && !name.startsWith("java.")) {
				throw new InvalidClassException(desc.getName(), "not allowed in PRC data");
			}
			// Allowed names use the default class resolution.
			return super.resolveClass(desc);
		}
	}
}
