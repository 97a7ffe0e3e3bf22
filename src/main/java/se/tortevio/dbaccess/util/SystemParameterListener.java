package se.tortevio.dbaccess.util;

import se.tortevio.basesupport.util.SystemParameters;

/**
 * Several listeners can be registered per key. They are called in the order they were added.
 */
public interface SystemParameterListener {
    /**
     * After a succesful DB update, every registered listener for that parameter will get a call back with both key and value
     *
     * When called implementations MUST not throw any exceptions back.
     *
     * @param key with the updated value
     * @param value of the updated value
     */
    void systemParameterUpdated(SystemParameters key, String value);
}
