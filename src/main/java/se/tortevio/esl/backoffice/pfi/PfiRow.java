/*
 * Lombok data holder for one PFI row: its sign, item id, integer-keyed properties and result code.
 */
package se.tortevio.esl.backoffice.pfi;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;

@AllArgsConstructor
@Data
class PfiRow {
    private String sign;
    private String itemId;
    private Map<Integer, String> properties;
    private ResultCode errorCode;
}
