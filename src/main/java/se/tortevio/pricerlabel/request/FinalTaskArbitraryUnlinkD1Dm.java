/*
 * Final step of an arbitrary unlink request for D1 and DM labels, run after the label answers. It
 * removes the label's unlinked record unless the response was roaming, then returns success with a
 * state change that undoes the OK increment made by the initial task.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

public class FinalTaskArbitraryUnlinkD1Dm implements FinalTaskPLRequest {
    private static final Logger logger = LogManager.getLogger(FinalTaskArbitraryUnlinkD1Dm.class);

    @Override
    public PLRequestTaskResult finish(QueryExecutor qe, PLFTResponse response, PricerLabel label, CommandState commandState) throws SQLException {

        // A roaming response keeps the unlinked row in place.
        if(!response.isRoaming()) {
            PLDBManager.getInstance().deleteUnlinked(qe, label.getBarcode());
        }
        logger.debug("L44693 : {} Generating Final task for Arbitrary unlink. Adjusting OK state -1.", label.getBarcode());
        //Adjust back the OK count from added in the Initial task. 
        Map<ESLState, Long> stateChangeWhenAckRecieved = new HashMap<ESLState, Long>();
        // Example: the initial task records OK +1 and this records OK -1, so once both are applied
        // the OK count nets to 0.
        stateChangeWhenAckRecieved.put(ESLState.OK, -1L);
        return new PLRequestTaskResult(ResultCode.SUCCESS, stateChangeWhenAckRecieved, 0L, 0L);
    }

}
