package se.tortevio.r3_3.remote;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A linked IR key: its barcode and its state, "OK" or "NOT OK".
 */
@Data
@NoArgsConstructor
public class IRKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String barcode;
    private String state;
}
