package se.tortevio.job.jobs.initialtasks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.request.InitalTaskPLRequest;
import se.tortevio.pricerlabel.request.PLRequestTaskResult;
import se.tortevio.pricerlabel.request.PLRequestTypeIRPos;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

@Data
public abstract class IrPosInitialTask implements InitalTaskPLRequest {

    private static final Logger log = LogManager.getLogger(IrPosInitialTask.class);

    private final int sweeps;
    protected final TrxGroupService trxGroupService;


    @Override
    public PLRequestTaskResult execute(QueryExecutor executor, PLRequest request,
            PLRequestWaiterer plRequestWaiterer) throws SQLException {

        final PLRequestTypeIRPos irPos = request.getCommandData(PLRequestTypeIRPos.class);
        final List<TrxGroup> trxGroups = getPositioningTrxGroups(executor, request);

        // Sort the groups by their key string
        List<TrxGroup> sorted = new ArrayList<>(trxGroups);
        // Sorting a copy leaves the subclass's list untouched and gives every sweep the same group
        // order.
        sorted.sort(Comparator.comparing(TrxGroup::toKeyString));

        Deque<PLRequestTypeIRPos.TrxGroupLoop> loops = new LinkedList<>();
        // With zero or negative sweeps the deque stays empty.
        for (int s = 0; s < sweeps; s++) {
            // Each sweep gets its own list, so changing one loop's list leaves the other sweeps
            // unaffected.
            loops.add(new PLRequestTypeIRPos.TrxGroupLoop(s, new LinkedList<>(sorted)));
        }

        irPos.setLoops(loops);
        // Records true only when every active group, compared by key string, is among the
        // groups used.
        irPos.getJobMonitor().addFullSweepInfo(request.getBarcode(),
                sorted.stream().map(TrxGroup::toKeyString).collect(Collectors.toSet())
                        .containsAll(trxGroupService.getActiveTrxGroups().stream()
                                .map(TrxGroup::toKeyString).collect(Collectors.toSet())));

        return new PLRequestTaskResult(ResultCode.SUCCESS, new HashMap<>(), 0L, 0L);

    }

    /**
     * Return the TrxGroups to use for positioning the ESL of the specified request.
     *
     * @param executor Executor used for any database lookups
     * @param request The request for the ESL to position
     * @return The transceiver groups to use
     */
    protected abstract List<TrxGroup> getPositioningTrxGroups(QueryExecutor executor,
            PLRequest request);

}
