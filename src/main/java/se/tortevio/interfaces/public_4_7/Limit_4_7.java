/*
 * Passed to getESLs, getAllLinks and getItemRange; both ints start at 0 on a fresh instance.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;

/**
 * A window of a list: the first element and the number of elements.
 */
@Data
public class Limit_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int firstElement;
    private int numberOfElements;
}
