/*
 * Hands the IR positioning task a fresh list of every active transceiver group, so the base task's
 * sweeps cover all groups for each ESL.
 */
package se.tortevio.job.jobs.initialtasks;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.pricerlabel.PLRequest;

/**
 * Initial task that always uses all active transceiver groups for positioning.
 */
public class AlwaysAllTrxGroupsInitialTask extends IrPosInitialTask {

    private final TrxGroupService trxGroupService;

    public AlwaysAllTrxGroupsInitialTask(int sweeps, TrxGroupService trxGroupService) {
        super(sweeps, trxGroupService);
        this.trxGroupService = trxGroupService;
    }


    @Override
    protected List<TrxGroup> getPositioningTrxGroups(QueryExecutor executor, PLRequest request) {
        // Wraps the active groups in a new list, so the base task receives its own List whatever
        // collection type the service returns.
        return new ArrayList<>(trxGroupService.getActiveTrxGroups());
    }

}
