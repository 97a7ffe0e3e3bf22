/*
 * Builds a FrequencyFilter with Level.ERROR, NEUTRAL, DENY and 1, then passes it the same ERROR
 * event twice. The first call must return NEUTRAL and the repeat DENY, with the whole one-word
 * message treated as the code.
 */
package se.tortevio.log;

import static org.junit.Assert.assertEquals;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter.Result;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.Test;

public class FrequencyFilterTest {

    /**
     * A message without a space is its own code: it passes once and its repeat within the hour is
     * held back.
     */
    @Test
    public void aMessageWithoutASpaceIsFilteredByItsWholeText() {
        FrequencyFilter filter = FrequencyFilter.createFilter(Level.ERROR, Result.NEUTRAL, Result.DENY, 1);
        LogEvent event = Log4jLogEvent.newBuilder().setLevel(Level.ERROR).setMessage(new SimpleMessage("Started")).build();

        assertEquals(Result.NEUTRAL, filter.filter(event));
        assertEquals(Result.DENY, filter.filter(event));
    }
}
