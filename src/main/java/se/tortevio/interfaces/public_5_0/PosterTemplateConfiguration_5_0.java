/*
 * Template name with an int item count that starts at 0; the all-args constructor order is name,
 * numberOfItems.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A poster template name and how many items it shows.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterTemplateConfiguration_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int numberOfItems;
}
