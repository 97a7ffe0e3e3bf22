/*
 * Final step of unlinking an IR key: it deletes the key's links and its label row, then reports
 * success with the OK, battery and IR key counts each lowered by one.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

public class FinalTaskUnlinkIrKey implements FinalTaskPLRequest {

    @Override
    public PLRequestTaskResult finish(QueryExecutor qe, PLFTResponse ftResponse, PricerLabel requestLabel, CommandState commandState) throws SQLException {
        // Links are deleted before the label row itself.
        PLDBManager.getInstance().deleteLinksForLabel(qe, requestLabel.getBarcode());
        PLDBManager.getInstance().deleteLabel(qe, requestLabel.getBarcode());

        Map<ESLState, Long> stateChange = new HashMap<>();
        stateChange.put(ESLState.OK, -1L);
        // By position, the arguments set the battery adjust to -1 and the IR key adjust to -1.
        return new PLRequestTaskResult(ResultCode.SUCCESS, stateChange, -1L, -1L);
    }
}
