/*
 * Initial step of an unlink request: it stops the label's flash LED keep-alive and persists the
 * label's current home trx list, then reports success with no state changes.
 */
package se.tortevio.pricerlabel.request;

import java.util.HashMap;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

public class InitialTaskUnlink implements InitalTaskPLRequest {

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLRequest request, PLRequestWaiterer waiterer) {
        // Services are fetched from the application context on each call, since this class holds
        // no fields.
        CommonServices commonServices = PricerApplicationContextHolder.getBean(CommonServices.class);

        commonServices.getFlashLedKeepAliveService().unregister(request.getBarcode(), false, request.getPriority(), waiterer);
        // Persist the label's current home trx list
        String homeTrxList = commonServices.getPricerLabelService().getPricerLabel(request.getBarcode()).getHomeTrxList();
        commonServices.getPricerLabelPersistentPropertiesService().updateHomeTrxList(qe, request.getBarcode(), homeTrxList);
        return new PLRequestTaskResult(ResultCode.SUCCESS, new HashMap<>(), 0L, 0L);
    }

}
