/*
 * Checks that NextTransmitTimeServiceImpl keeps a label's latest transmit time after an earlier
 * time set for that label has passed.
 */
package se.tortevio.pricerlabel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public class NextTransmitTimeServiceImplTest {

    /**
     * The expired earlier time of a label set twice leaves its newer time in place.
     */
    @Test
    public void aLabelKeepsItsNewerTimeWhenItsEarlierOneExpires() throws Exception {
        NextTransmitTimeServiceImpl service = new NextTransmitTimeServiceImpl();
        ValidESLBarcode label = new ValidESLBarcode("A13140000000001");
        long newer = System.currentTimeMillis() + 60000L;
        service.setNextTransmitTime(label, System.currentTimeMillis() + 10L);
        service.setNextTransmitTime(label, newer);
        Thread.sleep(50L);
        // By now the 10 ms time has passed; a call for another label must leave the first label's
        // time at newer, one minute ahead.
        service.setNextTransmitTime(new ValidESLBarcode("A13140000000002"), newer);
        assertEquals(newer, service.getNextTransmitTime(label));
    }
}
