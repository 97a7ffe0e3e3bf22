/*
 * Chooses the transceiver groups for positioning one ESL from the home transceiver list stored for
 * its barcode, falling back to every active group. The fallback applies when the system parameter
 * forces all transceivers, when no row or no readable value exists, when the row marks a full
 * sweep as required, and when no listed base station name resolves. Each comma separated entry is
 * parsed as a response list, and only its head's name and carrier become a single-transceiver
 * group. The base class then runs exactly one sweep over the result.
 */
package se.tortevio.job.jobs.initialtasks;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.SingleTrxGroup;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.plframetransmission.response.ResponseInfo;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.PLRequest;

/**
 * Tries to use only the known Transceivers of each ESL included in the job. The known positions
 * are read from the comma separated {@code HOME_TRX_LIST} column of the {@code PRICERLABEL}
 * table. If the {@code ALWAYS_USE_ALL_TRANSCEIVERS_FOR_IR_ACK_JOB} system parameter is set, or
 * no known position is available, all active transceiver groups are used.
 */
public class TrxGroupsFromEslsInitialTask extends IrPosInitialTask {

    private static final Logger log = LogManager.getLogger(TrxGroupsFromEslsInitialTask.class);


    private final InfrastructureServiceInternal infrastructureService;

    public TrxGroupsFromEslsInitialTask(InfrastructureServiceInternal infrastructureService,
            TrxGroupService trxGroupService) {
        super(1, trxGroupService);
        this.infrastructureService = infrastructureService;
    }

    @Override
    protected List<TrxGroup> getPositioningTrxGroups(QueryExecutor executor, PLRequest request) {
        // Copy of all active groups, used as fallback
        List<TrxGroup> allGroups = new ArrayList<>(trxGroupService.getActiveTrxGroups());

        // The parameter is checked before the database query, so when it is set no lookup happens
        // at all.
        if (PricerApplicationContextHolder.getBean(SystemParameterInternal.class)
                .getBoolean(SystemParameters.ALWAYS_USE_ALL_TRANSCEIVERS_FOR_IR_ACK_JOB)) {
            return allGroups;
        }

        String hometrx = getHomeTrxList(executor, request.getBarcode());
        // A null result covers a missing row, FULL_SWEEP_REQUIRED being true and any read failure;
        // an empty string is handled the same way.
        if (hometrx == null || hometrx.isEmpty()) {
            return allGroups;
        }

        // Each comma separated part becomes a ResponseInfoList and only its head entry is used;
        // entries whose head names an unknown base station map to null and are dropped by the
        // filter below.
        List<TrxGroup> groups = Stream.of(hometrx.split(",")).map(ResponseInfoList::new).map(l -> {
            ResponseInfo head = l.peekHead();
            Basestation bs = infrastructureService.getBasestationByName(head.getName());
            if (bs == null) {
                return null;
            } else {
                return new SingleTrxGroup(bs, head.getCarrier());
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // If every entry was dropped, falling back keeps positioning on all active groups instead
        // of sweeping over an empty list.
        return groups.isEmpty() ? allGroups : groups;
    }


    /**
     * Returns the decoded home list only when a row exists and FULL_SWEEP_REQUIRED is false; every
     * other path returns null.
     */
    private String getHomeTrxList(QueryExecutor executor, ValidESLBarcode barcode) {

        //@formatter:off
        String sql = "SELECT HOME_TRX_LIST, FULL_SWEEP_REQUIRED "
                   + "  FROM PRICERLABEL P "
                   + " WHERE p.PLBARCODE = '" + barcode.getBarcode().replace("'", "''") + "'";
        //@formatter:on



        try (ResultSet resultSet = executor.executeQuery(sql)) {
            if (resultSet.next() && !resultSet.getBoolean("FULL_SWEEP_REQUIRED")) {
                return ConversionUtil.restoreString(resultSet.getString("HOME_TRX_LIST"));
            }
        } catch (SQLException e) {
            // Report the error and fall back to using all trx groups.
            log.debug("L45133 : {} Failed to access HOME_TRX_LIST column for ESL", barcode, e);
        } catch (UnsupportedEncodingException e) {
            // Decoding failures are logged at error level while query failures go to debug; both
            // end in null and so in the all-groups fallback.
            log.error("L45874 : Unsupported encoding", e);
        }
        return null;
    }


}
