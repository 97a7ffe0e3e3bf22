/*
 * Shared final step for unlink requests: it deletes all links of the responding label, works out
 * the state and battery adjustments, and drops the label from the transmission time cache on
 * success. Subclasses call this first and then do their own cleanup.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

public abstract class FinalTaskUnlink implements FinalTaskPLRequest {

    /**
     * Supplied at construction and also available to subclasses.
     */
    protected final CommonServices services;


    @Override
    public PLRequestTaskResult finish(QueryExecutor qe, PLFTResponse response, PricerLabel label, CommandState commandState) throws SQLException {
        Map<ESLState, Long> stateChangeMap = new HashMap<ESLState, Long>();
        long battStateAdjust = 0L;
        ResultCode resultCode = PLDBManager.getInstance().deleteAllLinks(response.getEslBarcode(), qe);
        // A label that had no link is treated like one whose links were removed, so the OK and
        // battery counts each drop by one.
        if (resultCode == ResultCode.ERROR_NO_LINK || resultCode.isSuccess()) {
            stateChangeMap.put(ESLState.OK, -1L);
            battStateAdjust = -1L;
        }
        // A missing link or item is reported as success; other errors pass through unchanged.
        if (resultCode == ResultCode.ERROR_NO_LINK || resultCode == ResultCode.ERROR_NO_SUCH_ITEM) {
            resultCode = ResultCode.SUCCESS;
        }

        if (resultCode.isSuccess()) {
            services.getTransmissionTimeCounterService().removeLabelFromCache(response.getEslBarcode());
        }

        return new PLRequestTaskResult(resultCode, stateChangeMap, battStateAdjust, 0L);
    }

    @ConstructorProperties({"commonServices"})
    public FinalTaskUnlink(CommonServices commonServices) {
        this.services = commonServices;
    }

}
