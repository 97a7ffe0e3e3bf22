/*
 * Checks transceiver addressing. It covers the 1-based database form against the 0-based
 * TransceiverAddress, the packed address byte, and parsing of a LinkDepartment trx string. It also
 * checks basestation type rules for old nano TRX and PP16 support.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TransceiverAddressTest {

    @Test
    public void databaseFormCountsFromOne() {
        // The database values are 1-based: port 3 becomes getPortNo 2 and cable 2 becomes cable
        // index 1, while getTrxAddressDB returns the 1-based "3:2".
        TransceiverAddress address = TransceiverAddress.createInstanceFromDB(3, 2);
        assertEquals(2, address.getPortNo());
        assertEquals(1, address.getCableIndex());
        assertEquals("3:2", address.getTrxAddressDB());
        assertEquals(new TransceiverAddress(2, 1), address);
    }

    @Test
    public void addressByteHoldsPortInLowBitsAndCableAbove() {
        // Port sits in the low five bits and cable above them: 1 shifted left 5 is 0x20, plus port
        // 10 gives 0x2A; 3 shifted left 5 is 0x60, plus 31 gives 0x7F.
        assertEquals((byte) 0x2A, new TransceiverAddress(10, 1).getTRXAddressData());
        assertEquals((byte) 0x7F, new TransceiverAddress(31, 3).getTRXAddressData());
    }

    @Test
    public void linkDepartmentReadsItsTrxGroup() {
        // The entries BS1|1:1 and BS1|4:2 use the 1-based form and become (0,0) and (3,1) in that
        // order; the entry "bad" is skipped rather than failing the whole string.
        LinkDepartment department = new LinkDepartment("A1", "Aisle 1", "BS1|1:1,bad,BS1|4:2", false);
        List<TrxProperties> trxs = new ArrayList<>(department.getTrxSet());
        assertEquals(Arrays.asList(new TrxProperties(new TransceiverAddress(0, 0)), new TrxProperties(new TransceiverAddress(3, 1))), trxs);
        assertEquals("BS1", department.getBSName());
        assertTrue(department.isDefined());
        // An empty trx string leaves the department undefined.
        assertFalse(new LinkDepartment("B", null, "", true).isDefined());
    }

    @Test
    public void onlyNtrxWithAnotherArticleIsAnOldNanoTrx() {
        BasestationTypeEnt nTrx = new BasestationTypeEnt(2, 1234, BasestationTypes.nTRX, "nTRX", 32, 55000, "IR");
        // HW12345 contains the type's article 1234 and HW56785 does not; only the latter counts as
        // an old nano TRX, and the E32 type never does.
        assertFalse(nTrx.isOldNanoTRX("HW12345"));
        assertTrue(nTrx.isOldNanoTRX("HW56785"));
        assertFalse(new BasestationTypeEnt(1, 5678, BasestationTypes.E32, "E32", 32, 55000, "IR").isOldNanoTRX("HW12345"));
        // nTRX supports PP16 modulation, but the E3 type does not.
        assertTrue(nTrx.supportsProtocolType(ModulationType.PP16));
        assertFalse(new BasestationTypeEnt(3, 1111, BasestationTypes.E3, "E3", 32, 55000, "IR").supportsProtocolType(ModulationType.PP16));
    }
}
