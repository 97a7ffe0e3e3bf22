/*
 * Serializable Lombok @Data container gathering conduit objects in an ArrayList; addConduit
 * appends in call order and accepts duplicates and nulls, while the string constructor records
 * only an error message.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DiagnosticsInfoTrxGroupService implements Serializable {
    private List<DiagnosticsInfoTransmissionConduit> conduits = new ArrayList<>();
    private String nullPtrErrorInfo;

    public DiagnosticsInfoTrxGroupService(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    public void addConduit(DiagnosticsInfoTransmissionConduit conduit) {
        this.conduits.add(conduit);
    }
}
