/*
 * Links a poster id to an item id with a visibility flag, as a plain Lombok bean.
 */
package se.tortevio.basesupport.pojo.poster;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item shown on a poster, and whether it is visible there.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String posterId;
    private String itemId;
    private boolean visible;
}
