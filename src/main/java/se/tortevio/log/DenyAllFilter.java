/*
 * Filter that drops every event given to filter(LogEvent). The inherited logger-level overloads
 * still compare levels, but with the default onMatch and onMismatch both DENY they deny too;
 * LogFileParser inserts this element without attributes, so those defaults apply.
 */
package se.tortevio.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "DenyAllFilter", category = "Core", elementType = "filter", printObject = true)
public class DenyAllFilter extends AbstractPricerFilter {

  private DenyAllFilter(final Level level, final Result onMatch, final Result onMismatch) {
    super(onMatch, onMismatch);
    this.level = level;
  }

  @Override
  public Result filter(final LogEvent event) {
    return Result.DENY;
  }

  @PluginFactory
  public static DenyAllFilter createFilter(@PluginAttribute(value = "level", defaultString = "TRACE") final Level level,
    @PluginAttribute(value = "onMatch", defaultString = "DENY") final Result match,
    @PluginAttribute(value = "onMismatch", defaultString = "DENY") final Result mismatch) {
    return new DenyAllFilter(level, match, mismatch);
  }
}
