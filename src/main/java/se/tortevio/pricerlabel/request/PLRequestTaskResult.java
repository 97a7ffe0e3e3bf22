/*
 * Outcome of an initial or final request task: a result code, per-state count changes to apply on
 * commit, and battery and IR key count adjustments, for which the tasks use values such as -1 and
 * +1.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;

@Data
public class PLRequestTaskResult {


    private final ResultCode result;
    /**
     * May be empty when a task changes no state counts.
     */
    private final Map<ESLState, Long> stateChangeOnCommit;
    private final long battStateAdjust;
    private final long irKeyStateAdjust;

    @ConstructorProperties({"result", "stateChangeOnCommit", "battStateAdjust", "irKeyStateAdjust"})
    public PLRequestTaskResult(ResultCode result, Map<ESLState, Long> stateChangeOnCommit, long battStateAdjust, long irKeyStateAdjust) {
        this.result = result;
        this.stateChangeOnCommit = stateChangeOnCommit;
        this.battStateAdjust = battStateAdjust;
        this.irKeyStateAdjust = irKeyStateAdjust;
    }

}
