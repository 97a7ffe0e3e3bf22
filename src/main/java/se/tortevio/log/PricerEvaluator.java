/*
 * A log4j 1.x event evaluator that reports every event as a triggering event.
 */
package se.tortevio.log;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

public class PricerEvaluator implements TriggeringEventEvaluator {

  @Override
  public boolean isTriggeringEvent(LoggingEvent event) {
    return true;
  }
}
