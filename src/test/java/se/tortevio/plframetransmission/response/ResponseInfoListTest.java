/*
 * Feeds toHomeTrxList two ResponseInfoList objects built from empty strings and expects an empty
 * string back, with no separator or placeholder.
 */
package se.tortevio.plframetransmission.response;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ResponseInfoListTest {

    /**
     * Lists read back from empty stored response strings hold no entry, so they give an empty home
     * trx list.
     */
    @Test
    public void listsReadFromEmptyStringsAddNoHomeTrx() {
        assertEquals("", ResponseInfoList.toHomeTrxList(Arrays.asList(new ResponseInfoList(""), new ResponseInfoList(""))));
    }
}
