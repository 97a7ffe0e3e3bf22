/*
 * Extends the public parameter contract with typed getters keyed by SystemParameters, unit
 * conversions, cache control, raw table access and per-key listener and validator registration.
 * Writes go through setSystemParameter with a connection the caller supplies, while update and
 * updateConfigurationChecksumForPrc obtain their own connection.
 */
package se.tortevio.dbaccess.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.util.SystemParameterValidator;

public interface SystemParameterInternal extends SystemParameter {
    void invalidateAndReplaceCache();

    String getString(SystemParameters key);

    String getString(SystemParameters key,boolean useDefault);

    int getInt(SystemParameters key);

    List<String> getStringList(SystemParameters key);

    long getLong(SystemParameters key);

    boolean getBoolean(SystemParameters key);

    long getDateStringAsLong(SystemParameters key);

    int getSecondsAsMilliseconds(SystemParameters key);

    long getHoursAsMilliseconds(SystemParameters key);

    void update(SystemParameters key, String value);

    boolean updateConfigurationChecksumForPrc(String checkSum);

    /**
     * The connection belongs to the caller, who opens and frees it.
     */
    void setSystemParameter(SystemParameters key, String value, Connection conn) throws SQLException;

    void addSystemParameterListener(SystemParameters key, SystemParameterListener listener);

    void addSystemParameterValidator(SystemParameters key, SystemParameterValidator validator);

    List<String> getAllSystemParametersRaw();

    void removeRawSystemParameter(String key);

    void clearCache();
    
    float getFloat(SystemParameters key);

    double getDouble(SystemParameters key);
}
