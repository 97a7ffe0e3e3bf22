/*
 * Names a poster template configuration file and gives the number of items it shows, as a plain
 * Lombok bean.
 */
package se.tortevio.basesupport.pojo.poster;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A poster template configuration file: the template's name and how many items it shows.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int numberOfItems;
}
