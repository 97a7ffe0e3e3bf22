/*
 * Pairs a Result code with an optional request id, set once through the all-arguments constructor.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Answer to a checksum or LED state check. A PENDING result carries the id under which the
 * outcome is later read as a ChecksumState.
 */
@Data
@AllArgsConstructor
public class ChecksumResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Result result;
    /**
     * Boxed, so it can be null; only a PENDING result is said to carry it.
     */
    private Long id;

    public enum Result {
        PENDING,
        INVALID_ESL_TYPE,
        INVALID_PAGE,
        INVALID_IMAGE;
    }
}
