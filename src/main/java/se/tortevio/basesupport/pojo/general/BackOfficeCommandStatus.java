/*
 * Serializable value object for one back office command, built in a single call through the
 * all-arguments constructor and read through the generated getters. The counts and dataFileSize
 * are primitive longs and so are never null. The id, names, source, maps and dates are references
 * and may be null.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;

/**
 * Summary of one back office command, as listed on the history page: its files, counts, label
 * states, result codes and times.
 */
@Data
@AllArgsConstructor
public class BackOfficeCommandStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The all-arguments constructor takes the fields in the order declared below, so reordering
     * them changes its signature.
     */
    private Long id;
    private String dataFileName;
    private String messageFileName;
    private String resultFileName;
    private BackOfficeCommandSource source;
    private long records;
    private long recordsFailed;
    private long items;
    private long esls;
    /**
     * Counts keyed by enum value; the map is kept as passed, not copied.
     */
    private Map<ESLState, Long> stateCounts;
    private Map<ResultCode, Long> statusCounts;
    private Date start;
    private Date backOfficeProcessingDone;
    /**
     * When the last transmission of the command ended.
     */
    private Date end;
    private long dataFileSize;
}
