/*
 * Checks the SQL fragments that ESLSubset builds. The join and state filters are asserted by
 * substring, the ORDER BY by suffix, and the FROM clause by its exact value. resolve maps an id
 * back to its constant.
 */
package se.tortevio.basesupport.pojo.globalenum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ESLSubsetTest {

    @Test
    public void labelsWaitingForUpdateAreLeftOutUnlessAsked() {
        // With both flags false the clause joins link to label and leaves out PLSTATE 1, without
        // ordering; with both true the state filter is gone and rows are ordered by barcode.
        String count = ESLSubset.ALL_LINKED.getWhere(false, false);
        assertTrue(count.contains("l.LINPLIDREF = pl.PLID"));
        assertTrue(count.contains("pl.PLSTATE <> 1"));
        assertFalse(count.contains("ORDER BY"));

        String query = ESLSubset.ALL_LINKED.getWhere(true, true);
        assertFalse(query.contains("PLSTATE"));
        assertTrue(query.endsWith(" ORDER BY pl.PLBARCODE"));
    }

    @Test
    public void waitingForUpdateSubsetKeepsItsLabels() {
        // This subset selects PLSTATE = 1 itself, so the generic <> 1 exclusion must not be added;
        // combining the two would match no rows.
        String where = ESLSubset.WAITING_FOR_UPDATE.getWhere(false, false);
        assertTrue(where.contains("pl.PLSTATE = 1"));
        assertFalse(where.contains("<>"));
    }

    @Test
    public void postersNeedNoLink() {
        // Posters are read from the label table alone, so no link join condition may appear.
        assertEquals("pricerlabel pl", ESLSubset.POSTERS.getFrom());
        assertFalse(ESLSubset.POSTERS.getWhere(true, false).contains("LINPLIDREF"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void resolveRejectsAnUnknownId() {
        // The known id must round-trip first; only the unknown id 99 may raise the exception the
        // annotation expects.
        assertEquals(ESLSubset.POSTERS, ESLSubset.resolve(ESLSubset.POSTERS.getId()));
        ESLSubset.resolve(99);
    }
}
