/*
 * Returned by getPosterTemplateConfiguration for a template name; numberOfItems is a primitive
 * int, starting at 0 on a fresh instance.
 */
package se.tortevio.interfaces.public_4_7;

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
public class PosterTemplateConfiguration_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int numberOfItems;
}
