/*
 * Pairs the result code of a link or unlink with the status id to poll by.
 */
package se.tortevio.basesupport.pojo.link;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;

/**
 * The answer to a link or unlink: its result code and the id to poll a pending result by, -1
 * when there is none.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private ResultCode resultCode;
    /**
     * This is a primitive long, so an instance made by the no-argument constructor holds 0, not
     * -1.
     */
    private long linkStatusId;
}
