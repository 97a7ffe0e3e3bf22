/*
 * Base for this package's log4j2 filters: the three logger-level filter overloads all delegate to
 * one private level check against the level field, which every subclass shown sets in its
 * constructor.
 */
package se.tortevio.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

/**
 * Abstract filter which can be extended.
 *
 */

public abstract class AbstractPricerFilter extends AbstractFilter {

  /**
   * Threshold used by filter(Level); this constructor leaves it null, so a subclass has to assign
   * it before any filtering call.
   */
  protected Level level;
  
  public AbstractPricerFilter(final Result onMatch, final Result onMismatch) {
	  
    super(onMatch, onMismatch);
  }

  @Override
  public Result filter(Logger logger, Level level, Marker marker, String msg, Object... p5) {
    return filter(level);
  }

  @Override
  public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable p4) {
    return filter(level);
  }

  @Override
  public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable p4) {
    return filter(level);
  }

  private Result filter(Level level) {
    // isMoreSpecificThan is true for the same or a more severe level: with level ERROR, an ERROR
    // or FATAL call yields onMatch and a WARN call yields onMismatch.
    return level.isMoreSpecificThan(this.level) ? onMatch : onMismatch;
  }

  @Override
  public String toString() {
    return level.toString();
  }
}
