/*
 * Initial step of an unlink that leaves the label in use. It deletes the label's links one by one
 * by their link order, stops at the first failure, and otherwise returns success with no state
 * changes.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

public class InitialTaskForUnlinkResultingInUpdate implements InitalTaskPLRequest {
    private static final Logger logger = LogManager.getLogger(InitialTaskForUnlinkResultingInUpdate.class);

    /**
     * Link orders to remove, processed in list order; an empty list deletes nothing and yields
     * success.
     */
    private final List<Integer> linkOrders;

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLRequest request, PLRequestWaiterer waiterer) throws SQLException {

        ResultCode resultCode = ResultCode.SUCCESS;

        for (Integer linkOrder : this.linkOrders) {
            resultCode = PLDBManager.getInstance().deleteLinkByOrder(qe.getConnection(), request.getBarcode(), linkOrder);
            if (!resultCode.isSuccess()) {
                // The first failing order ends the loop, and its result code is returned with no
                // state changes; later orders are not attempted.
                return new PLRequestTaskResult(resultCode, new HashMap<>(), 0L, 0L);
            }
            logger.debug("L44215 : {} ResultCode: {}", request.getBarcode(), resultCode);

            if (resultCode == ResultCode.ERROR_NO_LINK || resultCode == ResultCode.ERROR_NO_SUCH_ITEM) {
                resultCode = ResultCode.SUCCESS;
            }
        }

        return new PLRequestTaskResult(resultCode, new HashMap<>(), 0L, 0L);
    }

    @ConstructorProperties("linkOrders")
    public InitialTaskForUnlinkResultingInUpdate(List<Integer> linkOrders) {
        this.linkOrders = linkOrders;
    }
}
