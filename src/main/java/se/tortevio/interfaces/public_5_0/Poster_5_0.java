/*
 * Four strings, null until set; the all-args constructor takes id, alias, model and status in that
 * order, so same-typed arguments are easily swapped.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A poster: its barcode, alias, model name and status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Poster_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String alias;
    private String model;
    private String status;
}
