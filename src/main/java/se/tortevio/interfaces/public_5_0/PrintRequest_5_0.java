/*
 * Serializable value naming an item, a model id and a copy count; it is one entry in the requests
 * of a PrintBatch_5_0.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A print request: item, model and number of copies.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrintRequest_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private int modelId;
    private int numOfCopies;
}
