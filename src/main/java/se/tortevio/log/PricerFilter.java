package se.tortevio.log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Passes only events whose first word is a key in the properties file, either exactly or through a
 * key ending in "*". filter(LogEvent) ignores onMatch and onMismatch.
 */
@Plugin(name = "PricerFilter", category = "Core", elementType = "filter", printObject = true)
public class PricerFilter extends AbstractPricerFilter {

  private final String fileName;
  /**
   * Loaded on the first message containing a space. It stays null after a failed load, so loading
   * is retried on later events.
   */
  private Properties properties = null;

  private PricerFilter(final Level level, final Result onMatch, final Result onMismatch, String fileName) {
    super(onMatch, onMismatch);
    this.level = level;
    this.fileName = fileName;
  }

  @Override
  public Result filter(final LogEvent event) {
    Result result = Result.DENY;
    String msg = event.getMessage().getFormattedMessage();
    // Empty messages, and messages without a space, are always denied.
    if (msg.isEmpty()) {
      return result;
    }

    if (msg.contains(" ")) {
      // The code is the text before the first space, e.g. "E36324 : Unable" gives "E36324".
      String errorCode = msg.trim().substring(0, msg.indexOf(" "));

      if (properties == null) {
        properties = loadlogCodeFile();
      }

      // If the file could not be loaded, the event is denied.
      if (properties != null) {
        if (properties.containsKey(errorCode) || wildCardSearch(properties, errorCode)) {
          result = Result.NEUTRAL;
        } else {
          result = Result.DENY;
        }

      }
    }
    return result;
  }

  @PluginFactory
  public static PricerFilter createFilter(@PluginAttribute(value = "level", defaultString = "ERROR") final Level level,
    @PluginAttribute(value = "onMatch", defaultString = "NEUTRAL") final Result match,
    @PluginAttribute(value = "onMismatch", defaultString = "DENY") final Result mismatch,
    @PluginAttribute(value = "fileName", defaultString = "") String fileName) {
    return new PricerFilter(level, match, mismatch, fileName);
  }

  /**
   * Loads the given filename into a <code>Properties</code> object.
   * The filename is always relative to the config dir under the working directory.
   * 
   * @return loaded <code>Properties</code> object or <code>null</code> on failure
   */
  private Properties loadlogCodeFile() {
    Properties properties;
    try {
      String propPath = System.getProperty("user.dir", ".");
      properties = new Properties();
      // Resolved under config in the working directory. The backslashes are converted to the
      // system separator.
      properties.load(new FileInputStream(FilenameUtils.separatorsToSystem(propPath + "\\config\\" + fileName)));
    } catch (IOException e) {
      properties = null;
      // Written to stderr; logging from inside a filter could re-enter it.
      System.err.println("Unable to load log properties, IO: " + e.getMessage());
    }
    return properties;
  }
  
  /**
   * Checks whether any keys in the properties object end with a wildcard character (e.g *) 
   * and match the prefix of the errorCode that follows in the log statement. 
   * Log statements will have the errorCode prefixed.
   * 
   * @param properties the properties 
   * @param errorCode the errorCode
   * @return boolean true if prefix match is found and false otherwise 
   */
  private boolean wildCardSearch(Properties properties, String errorCode) {
    // Scans every key on each miss. For example, "E36*" matches "E36324", and a bare "*" matches
    // every code.
    Enumeration<Object> keys = properties.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      if (key.endsWith("*")) {
        String lessWildCard = key.substring(0, key.length() - 1);
        if (errorCode != null && errorCode.startsWith(lessWildCard)) {
          return true;
        }
      }
    }
    return false;
  }
}
