/*
 * Two ints, so a fresh instance points at page 0, the first, with size 0.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;

/**
 * A zero-based page number and page size.
 */
@Data
public class Page_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int page;
    private int size;
}
