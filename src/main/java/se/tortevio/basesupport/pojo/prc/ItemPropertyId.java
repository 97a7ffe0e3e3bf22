/*
 * Carries one stored property definition, along with the two codes it keeps as numbers. The enums
 * map between their constants and the int values in the database, and each falls back to a default
 * for a value it does not know. getCopyWithId gives the stored form of a definition that was built
 * without an id. The name lives in the superclass, which the constructors fill first.
 */
package se.tortevio.basesupport.pojo.prc;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;

/**
 * The definition of an item property as it is stored in properties_prp: its database id, PFI
 * number, name, source, visibility, size, type and texts. As an ItemPropertyName it is equal to
 * any name of the same text.
 */
@Getter
@Setter
@NoArgsConstructor
public class ItemPropertyId extends ItemPropertyName {
    private static final long serialVersionUID = 1L;

    private int id;
    private int number;
    private ItemPropertySourceType sourceType;
    /**
     * This is an int, not a boolean, and ItemProperty treats any nonzero value as visible.
     */
    private int visible;
    private int size;
    private ItemPropertyType type;
    private String readableName;
    private String description;
    private int historyLength;

    public ItemPropertyId(int id, int number, String name, ItemPropertySourceType sourceType, int visible, int size,
            ItemPropertyType type, String readableName, String description, int historyLength) {
        // The name goes to ItemPropertyName. Lombok generates no equals here, so equality is the
        // one inherited from that class.
        super(name);
        this.id = id;
        this.number = number;
        this.sourceType = sourceType;
        this.visible = visible;
        this.size = size;
        this.type = type;
        this.readableName = readableName;
        this.description = description;
        this.historyLength = historyLength;
    }

    /** A definition not yet stored, so without a database id. */
    public ItemPropertyId(int number, String name, ItemPropertySourceType sourceType, int visible, int size,
            ItemPropertyType type, String readableName, String description, int historyLength) {
        this(0, number, name, sourceType, visible, size, type, readableName, description, historyLength);
    }

    /** The same definition under the database id it was stored with. */
    public ItemPropertyId getCopyWithId(int id) {
        // Builds a new object and leaves this one unchanged, so the definition it was called on
        // keeps id 0.
        return new ItemPropertyId(id, number, getName(), sourceType, visible, size, type, readableName, description,
                historyLength);
    }

    public boolean isDateTime() {
        return type == ItemPropertyType.DATETIME;
    }

    /**
     * Where a property's value is kept: nowhere as an item column (NONE), on the item, on the
     * label or on the link. The value is the one stored in properties_prp.sourceType.
     */
    public enum ItemPropertySourceType {
        NONE(0),
        ITEM(1),
        LABEL(2),
        LINK(3);

        /**
         * The stored value is set explicitly rather than taken from ordinal(), so reordering the
         * constants does not change what is written or read.
         */
        private final int value;

        ItemPropertySourceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The source type stored as the value, or NONE for a value no type has. */
        public static ItemPropertySourceType getFromValue(int value) {
            // Scans the four constants in turn. getFromValue(7) or getFromValue(-1) gives NONE, so
            // an unknown stored value reads as NONE.
            for (ItemPropertySourceType sourceType : values()) {
                if (sourceType.value == value) {
                    return sourceType;
                }
            }
            return NONE;
        }
    }

    /**
     * The kind of value a property holds. The value is the one stored in properties_prp.type.
     */
    public enum ItemPropertyType {
        STRING(0),
        PRICE(1),
        DATETIME(2),
        POSITION(3);

        private final int value;

        ItemPropertyType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The type stored as the value, or STRING for a value no type has. */
        public static ItemPropertyType getFromValue(int value) {
            // Uses the same scan as the source type. getFromValue(1) gives PRICE and
            // getFromValue(9) gives STRING, so an unknown stored type is treated as plain text.
            for (ItemPropertyType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return STRING;
        }
    }
}
