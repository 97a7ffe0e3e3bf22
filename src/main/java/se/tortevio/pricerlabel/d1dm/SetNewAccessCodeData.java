package se.tortevio.pricerlabel.d1dm;

import lombok.Data;

import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;

/**
 * Input data for the set new access code command.
 */
@Data
public class SetNewAccessCodeData extends PLRequestTypeDataNoOp {
    private final int newAccessCode;
    /**
     * Nullable. A null adds no old-code candidate. The unlink chain passes null.
     */
    private final Integer oldAccessCode;
    private final PLRequestType nextCommandType;
}
