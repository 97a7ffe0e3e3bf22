/*
 * An item id with a visibility flag that starts false on a fresh instance; the all-args
 * constructor takes itemId, then visible.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item shown on a poster.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterItem_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private boolean visible;
}
