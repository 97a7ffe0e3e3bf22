/*
 * Pairs a string result code with a primitive long id; the all-args constructor takes resultCode
 * first, then id.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a link call and the id to ask getLinkStatus with.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkStatus_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String resultCode;
    private long id;
}
