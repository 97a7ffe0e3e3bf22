/*
 * Initial step of an arbitrary unlink request: it touches no data and only returns success with
 * the OK state count raised by one, which the matching final task lowers again.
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
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

public class InitialTaskForArbitraryUnlink implements InitalTaskPLRequest {
    private static final Logger logger = LogManager.getLogger(InitialTaskForArbitraryUnlink.class);


    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLRequest request, PLRequestWaiterer waiterer) throws SQLException {
        logger.debug("L44692 : {} Generating Initial task for Arbitrary unlink. Adjusting OK state +1.", request.getBarcode());
        Map<ESLState, Long> stateChangeMap = new HashMap<ESLState, Long>();
        // The battery and IR key adjustments stay 0; only the OK count moves here.
        stateChangeMap.put(ESLState.OK, 1L);
        return new PLRequestTaskResult(ResultCode.SUCCESS, stateChangeMap, 0L, 0L);
    }

}
