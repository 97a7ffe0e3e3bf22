package se.tortevio.textfileadaptor;

import java.util.Map;

/**
 * Interface for usage by others than UI
 */
public interface TextAdaptorSubsystemInternal extends TextAdaptorSubsystem {
    /**
     * TextAdaptorBoundary refuses updateConfiguration and createConfiguration until this has run.
     */
    boolean startThreads();

    Map<Integer, String> getAllTextAdapters();

    void initialize();

}
