/*
 * Serves system parameters from a cache holding the SYSTEMPARAMETER table as one key-to-text map,
 * built on demand by SystemParameterEntryFactory. Each typed getter first checks that the enum
 * constant's default value has the matching class. It then reads the text through
 * getString(String), trims and converts it, and falls back to the default when the row is missing
 * or cannot be parsed. Writes go through setSystemParameter, which runs the validators, deletes,
 * updates or inserts the row, empties the cache so the next read reloads, and then calls the
 * listeners. The injecting constructor creates the cache that every read needs.
 */
package se.tortevio.dbaccess.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.ehcache.Ehcache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.cache.CacheFactory;
import se.tortevio.basesupport.cache.CacheName;
import se.tortevio.basesupport.cache.CacheValueHandler;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.util.SystemParameterValidator;

@Service("Systemparameter")
public class SystemparameterImpl implements SystemParameterInternal {
    private static final Logger log = LogManager.getLogger(SystemparameterImpl.class);

    /**
     * Listeners per parameter key string, kept in registration order; a listener added twice is
     * called twice.
     */
    private Map<String, List<SystemParameterListener>> listenerMap = new HashMap<>();
    /**
     * Validators per parameter key string, run in registration order before each write through
     * setSystemParameter.
     */
    private Map<String, List<SystemParameterValidator>> validatorMap = new HashMap<>();

    private final CacheFactory cacheFactory;

    @Autowired
    public SystemparameterImpl(CacheFactory cacheFactory) {
        this.cacheFactory = cacheFactory;
        // Creating the cache here lets getString(String) find it on the first read instead of
        // throwing IllegalStateException.
        createCache();
    }

    /**
     * No cache is created and cacheFactory stays null, so on such an instance any method that
     * reaches cacheFactory needs a subclass override to work.
     */
    protected SystemparameterImpl() {
        // Create a DUMMY object
        this.cacheFactory = null;
    }

    protected void createCache() {
        // Registers the cache with a new entry factory and 30 * 60 as the last argument;
        // invalidateAndReplaceCache passes the same value.
        cacheFactory.createCache(CacheName.SYSTEM_PARAMETERS, new SystemParameterEntryFactory(), 30 * 60);
    }

    @Override
    public void invalidateAndReplaceCache() {
        // Swaps in a fresh cache with a new entry factory, so the next read reloads the table from
        // the database.
        cacheFactory.replaceCache(CacheName.SYSTEM_PARAMETERS, new SystemParameterEntryFactory(), 30 * 60);
    }

    @Override
    public String getString(SystemParameters key) {
        return getString(key, true);
    }
    
    @Override
    public String getString(SystemParameters key,boolean useDefault) {
        // The exact class is compared, so a parameter whose default is not a String is reported as
        // a usage error rather than treated as a missing value.
        if (key.getDefaultValue().getClass() != String.class) {
            log.error("E36500 : Internal error. Usage error of default value for system parameter: "
                    + key.getKey()
                    + ". String argument required, "
                    + key.getDefaultValue().getClass().toString()
                    + " provided.");
            throw new IllegalArgumentException(
                    "Internal error. Usage error of default value for system parameter: "
                            + key.getKey()
                            + ". String argument required, "
                            + key.getDefaultValue().getClass().toString()
                            + " provided.");
        }

        // With useDefault false, a missing row yields null instead of the enum default.
        return getString(key.getKey(), useDefault ? (String) key.getDefaultValue() : null);
    }

    private String getString(String key_name, String defaultValue) {
        try {
            String value = getString(key_name);
            // Stored values are trimmed, so "  abc " comes back as "abc"; the default is returned
            // as it is.
            return value == null ? defaultValue : value.trim();
        } catch (NumberFormatException e) {
            log.error("E36502 : " + key_name + " in wrong format, will use default value: " + defaultValue);
            return defaultValue;
        }
    }

    @Override
    public Map<SystemParameters, Object> getSystemParameters() {
        Map<SystemParameters, Object> result = new HashMap<>();

        // Dispatch is on the runtime class of each default; for example, an Integer default goes
        // through getInt and is stored boxed, and a default of any other class leaves that key out
        // of the result.
        for (SystemParameters key : SystemParameters.values()) {
            try {
                if (key.getDefaultValue() instanceof String) {
                    String value = getString(key);
                    result.put(key, value);
                } else if (key.getDefaultValue() instanceof Integer) {
                    int value = getInt(key);
                    result.put(key, value);
                } else if (key.getDefaultValue() instanceof Long) {
                    long value = getLong(key);
                    result.put(key, value);
                } else if (key.getDefaultValue() instanceof Boolean) {
                    boolean value = getBoolean(key);
                    result.put(key, value);
                } else if (key.getDefaultValue() instanceof Float) {
                    float value = getFloat(key);
                    result.put(key, value);
                } else if (key.getDefaultValue() instanceof Double) {
                    double value = getDouble(key);
                    result.put(key, value);
                }
            } catch (Exception e) {
                // A parameter that cannot be read is left out, the others are still fetched
            }
        }

        return result;
    }

    @Override
    public int getInt(SystemParameters key) {
        if (key.getDefaultValue().getClass() != Integer.class) {
            log.error("E36503 : Internal error. Usage error of default value for system parameter: "
                    + key.getKey()
                    + ". Integer argument required, "
                    + key.getDefaultValue().getClass().toString()
                    + " provided.");
            throw new IllegalArgumentException(
                    "E36503 : Internal error. Usage error of default value for system parameter: "
                            + key.getKey()
                            + ". Integer argument required, "
                            + key.getDefaultValue().getClass().toString()
                            + " provided.");
        }

        // The default is unboxed here; a missing row and an unparsable value both end in this
        // value.
        return getInt(key.getKey(), (Integer) key.getDefaultValue());
    }

    @Override
    public List<String> getStringList(SystemParameters key) {
        // Splits the stored or default text on commas and trims each part, e.g. "a, b ,c" gives
        // [a, b, c]; empty parts between commas are kept, trailing empty parts are dropped, and an
        // empty value gives one empty string.
        return Stream.of(getString(key).split(",")).map(String::trim).collect(Collectors.toList());
    }

    @Override
    public long getLong(SystemParameters key) {
        if (key.getDefaultValue().getClass() != Long.class) {
            log.error("E65954 : Internal error. Usage error of default value for system parameter: "
                    + key.getKey()
                    + ". Long argument required, "
                    + key.getDefaultValue().getClass().toString()
                    + " provided.");
            throw new IllegalArgumentException(
                    "E65954 : Internal error. Usage error of default value for system parameter: "
                            + key.getKey()
                            + ". Long argument required, "
                            + key.getDefaultValue().getClass().toString()
                            + " provided.");
        }

        return getLong(key.getKey(), (Long) key.getDefaultValue());
    }

    @Override
    public boolean getBoolean(SystemParameters key) {
        if (key.getDefaultValue().getClass() != Boolean.class) {
            log.error("E36506 : Internal error. Usage error of default value for system parameter: "
                    + key.getKey()
                    + ". Boolean argument required, "
                    + key.getDefaultValue().getClass().toString()
                    + " provided.");
            throw new IllegalArgumentException(
                    "E36506 : Internal error. Usage error of default value for system parameter: "
                            + key.getKey()
                            + ". Boolean argument required, "
                            + key.getDefaultValue().getClass().toString()
                            + " provided.");
        }

        return getBoolean(key.getKey(), (Boolean) key.getDefaultValue());
    }

    @Override
    public float getFloat(SystemParameters key) {
        if (key.getDefaultValue().getClass() != Float.class) {
            log.error("L44800 : Internal error. Usage error of default value for system parameter: "
                    + key.getKey()
                    + ". Float argument required, "
                    + key.getDefaultValue().getClass().toString()
                    + " provided.");
            throw new IllegalArgumentException(
                    "L44800 : Internal error. Usage error of default value for system parameter: "
                            + key.getKey()
                            + ". Float argument required, "
                            + key.getDefaultValue().getClass().toString()
                            + " provided.");
        }

        return getFloat(key.getKey(), (Float) key.getDefaultValue());
    }

    @Override
    public double getDouble(SystemParameters key) {
        if (key.getDefaultValue().getClass() != Double.class) {
            log.error("L44801 : Internal error. Usage error of default value for system parameter: "
                    + key.getKey()
                    + ". Double argument required, "
                    + key.getDefaultValue().getClass().toString()
                    + " provided.");
            throw new IllegalArgumentException(
                    "L44801 : Internal error. Usage error of default value for system parameter: "
                            + key.getKey()
                            + ". Double argument required, "
                            + key.getDefaultValue().getClass().toString()
                            + " provided.");
        }

        return getDouble(key.getKey(), (Double) key.getDefaultValue());
    }

    private int getInt(String key_name, int defaultValue) {
        try {
            String value = getString(key_name);
            // " 42 " becomes 42 after trimming; "4.2" or "abc" throws NumberFormatException, and
            // the default is returned.
            return value == null ? defaultValue : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.error("E36505 : " + key_name + " value in wrong format, will use default value: " + defaultValue);
            return defaultValue;
        }
    }

    private long getLong(String key_name, long defaultValue) {
        try {
            String value = getString(key_name);
            return value == null ? defaultValue : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.error("L65955 : " + key_name + " in wrong format, will use default value: " + defaultValue);
            return defaultValue;
        }
    }

    private boolean getBoolean(String key_name, boolean defaultValue) {
        try {
            String value = getString(key_name);
            // Boolean.valueOf never throws: only "true" in any letter case gives true, so a stored
            // "yes" gives false, not the default.
            return value == null ? defaultValue : Boolean.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.error("E36508 : " + key_name + " in wrong format, will use default value: " + defaultValue);
            return defaultValue;
        }
    }

    private float getFloat(String key_name, float defaultValue) {
        try {
            String value = getString(key_name);
            // Float.valueOf also accepts forms such as "1e3" and "NaN"; other text falls back to
            // the default.
            return value == null ? defaultValue : Float.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.error("L44802 : " + key_name + " in wrong format, will use default value: " + defaultValue);
            return defaultValue;
        }
    }

    private double getDouble(String key_name, double defaultValue) {
        try {
            String value = getString(key_name);
            return value == null ? defaultValue : Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.error("L44803 : " + key_name + " in wrong format, will use default value: " + defaultValue);
            return defaultValue;
        }
    }

    @Override
    public long getDateStringAsLong(SystemParameters key) {
        if (key.getDefaultValue().getClass() != Long.class) {
            log.error("E36556 : Internal error. Usage error of default value for system parameter: "
                    + key.getKey()
                    + ". Long argument required, "
                    + key.getDefaultValue().getClass().toString()
                    + " provided.");
            throw new IllegalArgumentException(
                    "E36556 : Internal error. Usage error of default value for system parameter: "
                            + key.getKey()
                            + ". Long argument required, "
                            + key.getDefaultValue().getClass().toString()
                            + " provided.");
        }

        return getDateStringAsLong(key.getKey(), (Long) key.getDefaultValue());
    }

    private long getDateStringAsLong(String key_name, long defaultValue) {
        String value = null;
        try {
            value = getString(key_name);
            if (value == null) {
                return defaultValue;
            }
            value = value.trim();
            // The trimmed text must match yyyy-MM-dd HH:mm:ss; the parsed Date is returned as
            // milliseconds since the epoch.
            return DateUtil.getDateFromString(value, "yyyy-MM-dd HH:mm:ss").getTime();
        } catch (NullPointerException e) {
            // due to missing key
            log.trace("T36509 : " + key_name + " value in SYSTEMPARAMETER, missing, will use default value: " + defaultValue);
        } catch (NumberFormatException e) {
            log.error("E36510 : " + key_name + " value in SYSTEMPARAMETER,  in wrong format, will use default value: " + defaultValue);
        } catch (ParseException e) {
            log.error("E36511 : " + key_name + " value in SYSTEMPARAMETER,  in wrong format, should be: "
                    + "yyyy-MM-dd HH:mm:ss" + " was " + value + ", will use default value: " + defaultValue);
        }
        return defaultValue;
    }

    protected String getString(String key_name) {
        Ehcache cache = cacheFactory.getCache(CacheName.SYSTEM_PARAMETERS);
        // The cache exists only after createCache or invalidateAndReplaceCache; without it, reads
        // fail with IllegalStateException rather than fall back to defaults.
        if (cache == null) {
            log.error("E36799 : Unable to get cache object for name: " + key_name);
            throw new IllegalStateException("E36799 : Unable to get cache object.");
        }

        // The entry is looked up under the cache's name as a String key, which
        // SystemParameterEntryFactory requires; a miss loads the whole table, and map.get gives
        // null for a key with no row.
        Map<String, String> map = new CacheValueHandler<Map<String, String>>().getValue(cache, CacheName.SYSTEM_PARAMETERS.toString());
        return map.get(key_name);
    }

    @Override
    public int getSecondsAsMilliseconds(SystemParameters key) {
        // Int arithmetic, e.g. 5 seconds gives 5000.
        return 1000 * getInt(key);
    }

    @Override
    public long getHoursAsMilliseconds(SystemParameters key) {
        // The 60L literal makes the product long, e.g. 2 hours gives 7200000.
        return 60L * 60 * 1000 * getInt(key);
    }

    @Override
    public void update(SystemParameters key, String value) {
        Connection conn = null;
        try {
            conn = DBConnectionManager.getSingleton().getConnection();
            setSystemParameter(key, value, conn);
        } catch (SQLException e) {
            // SQL failures are only logged, so callers of update get no signal that the write did
            // not happen.
            log.error("E36514 : Exception in setSystemParameter: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                DBConnectionManager.getSingleton().freeConnection(conn);
            }
        }
    }

    @Override
    public boolean updateConfigurationChecksumForPrc(String checkSum) {
        Connection conn = null;
        boolean result = false;
        try {
            conn = DBConnectionManager.getSingleton().getConnection();
            SystemParameters key = SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM;
            setSystemParameter(key, checkSum, conn);
            // Reached only when setSystemParameter returned without an SQLException.
            result = true;
        } catch (SQLException e) {
            log.error("L46130 :  Exception in setSystemParameter: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                DBConnectionManager.getSingleton().freeConnection(conn);
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void setSystemParameter(SystemParameters key, String value, Connection conn) throws SQLException {

        // validate value before storing to database
        List<SystemParameterValidator> validators = validatorMap.get(key.getKey());
        if (validators != null) {
            for (SystemParameterValidator validator : validators) {
                // Validators run before any SQL is built, so anything thrown here leaves the
                // table, the cache and the listeners untouched.
                validator.validate(key, value);
            }
        }

        StringBuilder sql = new StringBuilder();
        // A value equal to the default's text deletes the row, so the default then applies because
        // no row exists; e.g. with Integer default 10, "10" deletes the row, but " 10" is stored
        // because nothing is trimmed here.
        boolean defaultUsed = key.getDefaultValue().toString().equals(value);

        if (defaultUsed) {
            sql.append("DELETE FROM SYSTEMPARAMETER WHERE KEY_NAME=\"").append(key.getKey()).append("\"");
        } else {
            // Whether a row exists is judged from the cache, so the choice between UPDATE and
            // INSERT follows what the cache currently holds.
            boolean updateFlag = getString(key.getKey()) != null;
            // construct update or insert sql
            if (updateFlag) {
                sql.append("UPDATE SYSTEMPARAMETER SET VALUE=?,LASTUPDATEDTIME=\"").append(DateUtil.getDatetimeString4now())
                        .append("\"");
                sql.append(" WHERE KEY_NAME=\"").append(key.getKey()).append("\";");
            } else {
                sql.append("INSERT INTO SYSTEMPARAMETER SET KEY_NAME=\"").append(key.getKey()).append("\",VALUE=?");
                sql.append(",LASTUPDATEDTIME=\"").append(DateUtil.getDatetimeString4now()).append("\";");
            }
        }

        log.debug("D36516 : setSystemParameter: SQL: " + sql.toString());

        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = conn.prepareStatement(sql.toString());

            if (!defaultUsed) {
                // The value is the only bind parameter, and the DELETE statement has none.
                preparedStatement.setString(1, value);
            }

            preparedStatement.executeUpdate();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    log.error("E36991 : Exception in closing Statement " + e.getMessage(), e);
                }
            }
        }

        // Emptied only after executeUpdate succeeded, so the next read reloads the table through
        // the entry factory and sees the new value.
        cacheFactory.getCache(CacheName.SYSTEM_PARAMETERS).removeAll();

        List<SystemParameterListener> listeners = listenerMap.get(key.getKey());
        if (listeners != null) {
            for (SystemParameterListener listener : listeners) {
                // Listeners are called in registration order after the cache is cleared; an
                // exception from one stops the loop, and the later listeners are not called.
                listener.systemParameterUpdated(key, value);
            }
        }
    }

    @Override
    public void addSystemParameterListener(SystemParameters key, SystemParameterListener listener) {
        // A list is created on the first registration for a key string.
        listenerMap.computeIfAbsent(key.getKey(), k -> new ArrayList<>()).add(listener);
    }

    @Override
    public void addSystemParameterValidator(SystemParameters key, SystemParameterValidator validator) {
        validatorMap.computeIfAbsent(key.getKey(), k -> new ArrayList<>()).add(validator);
    }

    @Override
    public List<String> getAllSystemParametersRaw() {
        List<String> results = new ArrayList<>();
        // Reads the table directly and bypasses the cache, returning the KEY_NAME of every row; on
        // SQLException the keys read so far are returned.
        try (QueryExecutor queryExecutor = new QueryExecutor()) {
            ResultSet rs = queryExecutor.executeQuery("SELECT * FROM systemparameter");
            while (rs.next()) {
                results.add(rs.getString("KEY_NAME"));
            }
        } catch (SQLException e) {
            log.warn("L44611 : Error when raw reading system parameter table, message: " + e.getMessage(), e);
        }
        return results;
    }

    @Override
    public void removeRawSystemParameter(String key) {
        // escape the key so it cannot end the SQL string literal
        String escapedKey = String.valueOf(key).replace("\\", "\\\\").replace("'", "''");
        try (QueryExecutor queryExecutor = new QueryExecutor()) {
            // This changes only the table; the cache keeps serving the old value until clearCache
            // or a write through setSystemParameter empties it.
            queryExecutor.executeUpdate("DELETE FROM systemparameter WHERE KEY_NAME='" + escapedKey + "'");
        } catch (SQLException e) {
            log.warn("L44612 : Error when raw removing system parameter entry, message: " + e.getMessage(), e);
        }
    }

    @Override
    public void clearCache() {
        // The next read rebuilds the entry from the database through SystemParameterEntryFactory.
        cacheFactory.getCache(CacheName.SYSTEM_PARAMETERS).removeAll();
    }
}
