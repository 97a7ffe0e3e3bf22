package se.tortevio.textfileadaptor;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.entity.TextAdapterConfiguration;
import se.tortevio.statistics.StatisticsServiceInternal;

/**
 * The Controller class runs a thread that ties everything together.
 * It uses the FileScanner to pick the next data file to process, and
 * the DataFileParser to parse that data file.
 * It then moves the data file to the processed file history.
 *
 */
@Component("TextAdapterController")
class Controller implements Runnable {

	private static final Logger log = LogManager.getLogger(Controller.class);

	private final FileScanner fileScanner = new FileScanner();
	private final ProcessedFileHistory processedFileHistory = new ProcessedFileHistory();
	private DataFileParser dataFileParser;
        private StatisticsServiceInternal statisticsService;

        @Autowired
        private ConfigurationValidator configurationValidator;
        @Autowired
        private TextAdapterConfigService textAdapterConfigService;
        @Autowired
        private ItemPropertyServiceInternal itemPropertyService;

        @Autowired
	public Controller(DataFileParser dataFileParser, StatisticsServiceInternal statisticsService) {
		this.dataFileParser = dataFileParser;
                this.statisticsService = statisticsService;
	}

        void initialize() {
                List<TextAdapterConfiguration> configList = textAdapterConfigService.getAllConfigurations();
                // Collectors.toMap throws IllegalStateException when two configurations share an
                // id, and Ints.checkedCast throws when an id does not fit in an int. In either
                // case the shared configuration map is left unchanged.
                Map<Integer, ConfigData> configMap = configList.stream()
                        .collect(Collectors.toMap(configuration -> Ints.checkedCast(configuration.getId()),
                                                  configuration -> configuration.asConfigData(itemPropertyService)));
                // The map's text form can span several lines, so newlines are removed to keep this
                // log entry on one line.
                String textAdapterInfo = configMap.toString().replaceAll("\n", "");
                log.info("I52035 : Text adaptor configuration read from the database is:" + textAdapterInfo);
                Configuration.setConfigDataMap(configMap);
        }

	@Override
	public void run() {
		// This starts true so that the first pass selects a configuration before any scan.
		// Afterwards the configuration only advances after a scan finds nothing, so a stream of
		// files keeps being read with the same configuration.
		boolean noFileFound = true;
		while (true) {
			try {
				File file = null;
				boolean parsingOK = true;
				while (file == null) {
					if (noFileFound) {
						Configuration.setCurrentConfigDataToNext();
                                                // No Text Adaptor configuration to use, wait before trying again
                                                if (Configuration.getCurrentConfigData() == null) {
                                                        sleep(1000);
                                                        continue;
                                                }
					} else {
                                                // A short sleep before processing the next file
						sleep(1000);
                                        }
                                        // Remove all files that have been in the processed folder for a long time
                                        processedFileHistory.deleteOldFiles();
					// Pick the next data file
					file = fileScanner.scanForFile();
					// This also decides whether the next pass rotates to the next configuration or
					// stays on the current one.
					noFileFound = file == null;
				}
                                try {
                                        // Run the pre process executable set by the user
                                        launchPreProcessExecutable(file);
                                        // Parse the data file
                                        parsingOK = dataFileParser.startParsing(file);
                                        // Run the post process executable set by the user
                                        launchPostProcessExecutable(file);
				} catch (RuntimeException e) {
					// a failure while handling one file must not stop the thread
					log.error("E70143 : Error in Controller thread.", e);
					parsingOK = false;
				}
				// Runs whether parsing succeeded, returned false or threw. The outcome is passed
				// along with the file.
				processedFileHistory.moveFileToHistory(file, parsingOK);
				// Tell the statistics service to announce all changed tracked items
                                // Only when the parsing was successful
                                if (parsingOK) {
                                        statisticsService.saveTrackedItemChanges();
                                }
			} catch (RuntimeException e) {
				log.error("E52060 : Error in Controller thread.", e);
			}
		}
	}

	/**
	 * An interrupt only ends this wait early. It is logged, and the caller carries on as if the
	 * full time had passed.
	 */
	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			log.info("I52076 : Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Does nothing when no command is configured or the command is empty. Otherwise it blocks
	 * until the process exits, and launch or wait failures are only logged.
	 */
	private void launchPreProcessExecutable(File file) {
		String preProcess = Configuration.getCurrentConfigData()
				.getPreProcessExecutable();
		if (preProcess != null && preProcess.length() > 0) {
                        String command = preProcess + " " + file.getAbsolutePath();
			log.info("I52040 : Launching the pre-process command: " + command);
			try {
				// With the array form there is no shell splitting, so a path containing spaces
				// stays a single argument.
				Process process = Runtime.getRuntime().exec(new String[] { preProcess, file.getAbsolutePath() });
                                Util.flushProcessStream(process);
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					log
							.error("E52057 : Error in waiting for pre-processing");
				}
			} catch (IOException e) {
				log.error("E52061 : Error in executing pre-processing script, error: " + e.getMessage());
			}
		}
	}

	/**
	 * Runs even when parsing returned false. It is skipped only when pre-processing or parsing
	 * threw a RuntimeException.
	 */
	private void launchPostProcessExecutable(File file) {
		String postProcess = Configuration.getCurrentConfigData()
				.getPostProcessExecutable();
		if (postProcess != null && postProcess.length() > 0) {
                        String command = postProcess + " " +file.getAbsolutePath();
			log.info("I52084 : Launching the post-process command: " + command);
			try {
				Process process = Runtime.getRuntime().exec(new String[] { postProcess, file.getAbsolutePath() });
                                Util.flushProcessStream(process);
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					log
							.error("E52085 : Error in waiting for post-processing");
				}
			} catch (IOException e) {
				log.error("E52086 : Error in executing post-processing script, error: " + e.getMessage());
			}
		}
	}

        // ------------------------------------------ configuration handling  ------------------------------------
        
        /**
         * Validates the given configuration and saves it to the DB,
         * then updates configuration locally.
         *
         * @param  configData
         * @return validation error if there was one, otherwise NULL
         */
        public String updateConfiguration(ConfigData configData) {
                try {
                        configurationValidator.validate(configData);
                } catch (InvalidConfigurationException e) {
                        log.error("E52011 : Invalid Configuration ", e);
                        return "Invalid Configuration : " + e.getMessage();
                }
                textAdapterConfigService.updateConfiguration(configData);
                Configuration.saveConfigData(configData);
                return null;
        }

        /**
         * Saves a new configuration to the DB and sets the generated id on it.
         * Local configuration data is updated without validation.
         * @return tabId of configuration
         */
        Integer createConfiguration() {
                ConfigData configData = new ConfigData(itemPropertyService);
                configData.setTabId(Ints.checkedCast(textAdapterConfigService.saveConfiguration(configData)));
                Configuration.saveConfigData(configData);
                return configData.getTabId();
        }
        
        /**
         * The configuration is removed from the database first and from the local map second.
         */
        public void deleteConfiguration(int configurationId) {
                textAdapterConfigService.deleteConfiguration(configurationId);
                Configuration.removeConfigData(configurationId);
        }

        void startThreads() {
                Thread controllerThread = new Thread(this, "TextAdaptorContr");
                // Runs one step above the lowest priority, so file handling yields to other work.
                controllerThread.setPriority(Thread.MIN_PRIORITY + 1);
                controllerThread.start();
        }

}
