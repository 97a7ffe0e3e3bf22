/*
 * Mutable int wrapper used as a configuration key. Lombok supplies the getter, the setter, the
 * no-args constructor, and equals and hashCode over id.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Id of a product, type, model, view or field in the ESL configuration. Two ids are equal when
 * their numbers are; the string form is the number alone, e.g. "-17", as SQL built from it
 * expects.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public final class ConfigId implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Changeable through setId; changing it while the object is a key in a hash map would make
     * that entry unreachable.
     */
    private int id;

    public ConfigId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // No prefix or padding is added, so a negative id keeps its minus sign.
        return Integer.toString(id);
    }
}
