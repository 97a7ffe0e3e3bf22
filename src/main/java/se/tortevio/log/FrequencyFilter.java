package se.tortevio.log;

import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Plugin to support specified frequency logging for all log statements. A cache of error codes with their current state is maintained, and then compared to a given time duration. When a message has an error code contained within the
 * cache, and the time duration has been exceeded, it will be logged and the new timestamp updated. The time duration is set in the plugin xml and refers to hours, e.g 1 =>1 hour and 2=>2 hours, zero means always log.
 * 
 */
@Plugin(name = "FrequencyFilter", category = "Core", elementType = "filter", printObject = true)
public class FrequencyFilter extends AbstractPricerFilter {

  /**
   * In hours. With 0, a repeat passes once at least a millisecond has elapsed.
   */
  private final int timeDuration;
  /**
   * Keyed by the message's first word. There is one entry per distinct code; entries are replaced
   * but never removed.
   */
  private final HashMap<String, LogCodeProperties> errorCodesCache = new HashMap<String, LogCodeProperties>();

  /**
   * Private constructor
   * 
   * @param level
   * @param onMatch
   * @param onMismatch
   * @param timeDuration
   */
  private FrequencyFilter(final Level level, final Result onMatch, final Result onMismatch,final int timeDuration) {
    super(onMatch, onMismatch);
    this.level = level;
    this.timeDuration = timeDuration;
  }

  /**
   * Filters the logs based on the errorcodesCache timestamps and the time duration.
   */
  @Override
  public synchronized Result filter(final LogEvent event) {
	  
    String msg = event.getMessage().getFormattedMessage();
    // The code is the text before the first space, e.g. "E36324 : Unable" gives "E36324".
    final String trimmedMsg = msg.trim();
    final int spaceIndex = trimmedMsg.indexOf(" ");
    String errorCode = spaceIndex < 0 ? trimmedMsg : trimmedMsg.substring(0, spaceIndex);

    LogCodeProperties cachedCodes = null;
    long newTimeStamp = 0;
    if (errorCodesCache.containsKey(errorCode)) {
      cachedCodes = errorCodesCache.get(errorCode);
      // The count is lost when a passing repeat replaces this entry with a fresh one.
      cachedCodes.incrementRepetitions();
      final long timeDiff = cachedCodes.getLastTimeSent();

      // Compared in milliseconds, e.g. timeDuration 2 requires 7,200,000 ms. The product is int
      // arithmetic, so values above 596 overflow.
      if (System.currentTimeMillis() - timeDiff > (timeDuration * (60 * 60 * 1000))) {
        newTimeStamp = System.currentTimeMillis();
        // Only passing events move the timestamp, so the window runs from the last logged
        // occurrence.
        errorCodesCache.put(errorCode, new LogCodeProperties(newTimeStamp, 0));
        return Result.NEUTRAL;
      } else {
        return Result.DENY;
      }
    } else {
      // The first occurrence of a code always passes.
      errorCodesCache.put(errorCode, new LogCodeProperties(System.currentTimeMillis(), 0));
      return Result.NEUTRAL;
    }
  }

  @PluginFactory
  public static FrequencyFilter createFilter(@PluginAttribute(value = "level", defaultString = "ERROR") final Level level,
    @PluginAttribute(value = "onMatch", defaultString = "NEUTRAL") final Result match,
    @PluginAttribute(value = "onMismatch", defaultString = "DENY") final Result mismatch,
    @PluginAttribute(value = "timeDuration", defaultInt = 0) final int timeDuration) {
    return new FrequencyFilter(level, match, mismatch, timeDuration);
  }
}
