/*
 * A plain value, not a JPA entity, that carries the settings for building one merchandising list.
 * Lombok gives it getters, setters, equals, hashCode and both constructors.
 */
package se.tortevio.jpa.entity.backoffice.merchandising;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a new merchandising list is built from: the changed items or a random sample, at most
 * maxNumItems of them, filtered on one property value being equal, one being unequal, and on how
 * the item is linked. An empty or null filter property means no such filter.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MerchandisingNewListInformation {

    public enum GenerationType {
        CHANGES_DETECTED,
        RANDOM_SAMPLES
    }

    public enum LinkFilter {
        LINKED_AND_UNLINKED,
        LINKED,
        LINKED_WITH_GEO_POSITION
    }

    private String listName;
    private GenerationType generationType;
    /**
     * A primitive int, so it is 0 when never set, not null.
     */
    private int maxNumItems;
    private String equalFilterProperty;
    private String equalFilterValue;
    private String unequalFilterProperty;
    private String unequalFilterValue;
    /**
     * Null after the no-argument constructor, as is generationType; neither enum field has a
     * default.
     */
    private LinkFilter linkFilter;
}
