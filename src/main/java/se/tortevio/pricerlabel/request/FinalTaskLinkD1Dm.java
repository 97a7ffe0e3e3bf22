/*
 * Final step of a link request for D1 and DM labels: once command processing is fully done it
 * removes the label from the unlinked table, and it always reports success with no state or
 * counter changes.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

public class FinalTaskLinkD1Dm implements FinalTaskPLRequest {
    private static final Logger logger = LogManager.getLogger(FinalTaskLinkD1Dm.class);

    @Override
    public PLRequestTaskResult finish(QueryExecutor qe, PLFTResponse response, PricerLabel label, CommandState commandState) throws SQLException {
        // Any other command state leaves the unlinked row untouched, so it is cleared only when
        // the state is DONE_PROCESS_NEXT.
        if(commandState == CommandState.DONE_PROCESS_NEXT) {
            logger.debug("L67308 : {} {} - Ack and command processing done, cleaning pricerlabel_unlinked", label.getBarcode(), response.getRequest().getRequestType());
            PLDBManager.getInstance().deleteUnlinked(qe, label.getBarcode());
        }
        return new PLRequestTaskResult(ResultCode.SUCCESS, new HashMap<>(), 0L, 0L);
    }
}
