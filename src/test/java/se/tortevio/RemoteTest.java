/*
 * Checks two contracts of types nested in Remote. Scheduled jobs must survive a Jackson JSON round
 * trip with their polymorphic frequency intact. A TreeSet of ConfigItemProperty must treat entries
 * with the same property name as one entry, so that replacing an entry works by removing and then
 * adding.
 */
package se.tortevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.tortevio.Remote.RemotePDAConfig.ConfigItemProperty;
import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyOnce;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyWeekly;

public class RemoteTest {

    /**
     * The PRC archive stores the scheduled jobs as JSON and reads them back; the frequency must
     * come back as the same kind.
     */
    @Test
    public void scheduledJobsSurviveTheJsonOfThePrcArchive() throws Exception {
        // The first job has a weekly frequency on days 2 and 4 plus one extra parameter; the
        // second has a once frequency and mostly null fields. Together they cover both frequency
        // subtypes and null handling.
        List<RemoteScheduledJob> jobs = Arrays.asList(
                new RemoteScheduledJob(1, "weekly", "BACKUP_DATA", true, new Date(0), new FrequencyWeekly(new Integer[]{2, 4}), 10,
                        Collections.singletonMap("TYPE", "FULL"), null, null, false),
                new RemoteScheduledJob(2, "once", "ESL_AUDIT", false, null, new FrequencyOnce(), null, null, null, null, false));
        ObjectMapper mapper = new ObjectMapper();

        // The anonymous TypeReference keeps the element type at runtime; reading as a plain List
        // would give Jackson no target class, and it would build maps instead of jobs.
        List<RemoteScheduledJob> read = mapper.readValue(mapper.writeValueAsString(jobs), new TypeReference<List<RemoteScheduledJob>>() {});

        assertEquals(2, read.size());
        assertEquals(jobs.get(0).getExtraParameters(), read.get(0).getExtraParameters());
        // The cast succeeds only if Jackson restored the FrequencyWeekly subtype; a
        // ClassCastException here means the type information was lost on the way.
        assertArrayEquals(new Integer[]{2, 4}, ((FrequencyWeekly) read.get(0).getFrequency()).getDaysInWeek());
        assertTrue(read.get(1).getFrequency() instanceof FrequencyOnce);
        // withId(null) yields a job with a null id whose name is still "once".
        assertEquals(null, read.get(1).withId(null).getId());
        assertEquals("once", read.get(1).withId(null).getName());
    }

    /**
     * The PDA configuration replaces a default item property by removing and adding an entry with
     * the same property name.
     */
    @Test
    public void itemPropertyWithTheSameNameReplacesTheDefault() {
        // A TreeSet locates entries through compareTo, not equals, so the remove below finds the
        // PRICE default only if comparison uses the property name alone.
        TreeSet<ConfigItemProperty> set = new TreeSet<>();
        set.add(new ConfigItemProperty("PRICE", true, false, false, "", 3, true));
        set.add(new ConfigItemProperty("ITEM_NAME", true, false, false, "", 2, true));

        ConfigItemProperty change = new ConfigItemProperty("PRICE", false, true, false, "", 0, false);
        // Removing first is required: TreeSet.add keeps the existing element when an equal one is
        // present, so add on its own would leave the old PRICE default in place.
        set.remove(change);
        set.add(change);

        // PRICE and ITEM_NAME remain, so the replacement added no duplicate.
        assertEquals(2, set.size());
        // ceiling(change) returns the stored element that compares equal to change; it must report
        // not visible, which only the replacement can do.
        assertFalse(set.ceiling(change).isVisible());
    }
}
