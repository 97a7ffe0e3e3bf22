/*
 * Lets other subsystems use the text adaptor by passing calls to Controller and Configuration.
 * startThreads sets an initialized flag; until it is set, updateConfiguration returns an error
 * string and createConfiguration returns null. Reads, delete and initialize pass straight through
 * regardless of the flag.
 */
package se.tortevio.textfileadaptor;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of text adaptor subsystem's internal api
 */
@Service("TextAdaptorBoundary")
public class TextAdaptorBoundary implements TextAdaptorSubsystemInternal {

    private static final Logger log = LogManager.getLogger(TextAdaptorBoundary.class);

    private Controller controller;

    /**
     * Set by startThreads and never reset.
     */
    private boolean isInitialized;

    @Autowired
    public TextAdaptorBoundary(Controller controller) {
        this.controller = controller;
    }

    /**
     * Starts the adaptor threads and marks the text adaptor as initialized.
     */
    @Override
    public boolean startThreads() {
        controller.startThreads();
        isInitialized = true;
        // Always returns true once controller.startThreads has returned.
        return true;
    }

    /**
     * Updates a Text Adaptor configuration. Refused until the text adaptor has been initialized.
     */
    @Override
    public String updateConfiguration(ConfigData newData) {
        if(!isInitialized) {
            log.error("E52044 : Illegal call to the TextAdaptor API: The text adaptor has not been initialized yet.");
            return "Cannot update configuration as TextAdaptor is not initialized yet.";
        }

        return controller.updateConfiguration(newData);
    }

    @Override
    public ConfigData getConfiguration(int id) {
        // Reads Configuration's static state directly instead of going through the controller.
        return Configuration.getConfigData(id);
    }

    @Override
    public Integer createConfiguration() {
        if(!isInitialized) {
            log.error("E52092 : Illegal call to the TextAdaptor API: The text adaptor has not been initialized yet.");
            return null;
        }
        return controller.createConfiguration();
    }

    @Override
    public void deleteConfiguration(int id) {
        controller.deleteConfiguration(id);
    }

    @Override
    public Map<Integer, String> getAllTextAdapters() {
        return Configuration.getAllTextAdapters();
    }

    @Override
    public void initialize() {
        controller.initialize();
    }
}
