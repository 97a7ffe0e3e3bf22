/*
 * Carries a print batch between client and server by RMI serialization; Lombok generates getters,
 * setters, equals, hashCode, toString and both constructors.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A batch of print requests.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrintBatch_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An int, so a batch built with the no-argument constructor has batchId 0, not null.
     */
    private int batchId;
    private String batchName;
    private String userID;
    private List<PrintRequest_5_0> requests;
}
