/*
 * Wraps the text of an item property name; toString returns the bare text, or null when none is
 * set.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The name of an item property. Names key the property maps of an item, so two names are equal
 * when their text is, whatever subclass holds them.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class ItemPropertyName implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null is allowed, and two names that both hold null are equal.
     */
    private String name;

    @Override
    public String toString() {
        return name;
    }
}
