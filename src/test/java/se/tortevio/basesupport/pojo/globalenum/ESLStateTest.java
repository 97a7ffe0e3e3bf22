/*
 * Checks that the ids of ESLState and ESLBatteryState map back to their constants through
 * getState. Unknown ids are rejected. Battery ids must be usable directly as array indexes.
 */
package se.tortevio.basesupport.pojo.globalenum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ESLStateTest {

    @Test
    public void storedIdsMapBackToTheirStates() {
        // Ids 0 and 2 are pinned explicitly, so renumbering the enum breaks this test even if the
        // round trip below still holds.
        assertEquals(ESLState.OK, ESLState.getState(0));
        assertEquals(ESLState.ROAMING, ESLState.getState(2));
        // Covering every constant means that a new state with a duplicate or mismatched id fails
        // here.
        for (ESLState state : ESLState.values()) {
            assertEquals(state, ESLState.getState(state.getId()));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStateIdIsRejected() {
        ESLState.getState(42);
    }

    /**
     * The label life cycle keeps battery counters in an array of values().length, indexed by id.
     */
    @Test
    public void batteryIdsIndexAnArrayOfAllStates() {
        Set<Integer> ids = new HashSet<>();
        for (ESLBatteryState state : ESLBatteryState.values()) {
            // An id must lie in 0..values().length-1; with five states, for example, that is 0 to
            // 4.
            assertTrue(state.getId() >= 0 && state.getId() < ESLBatteryState.values().length);
            // Set.add returns false for a repeat, so two states sharing an index fail here.
            assertTrue(ids.add(state.getId()));
            assertEquals(state, ESLBatteryState.getState(state.getId()));
        }
    }
}
