/*
 * Lists the built-in item properties with their defaults. getDefaultItemPropertyId turns each one
 * into an unstored ItemPropertyId, which ItemProperty.getItemProperty uses. The constants are
 * grouped by source: item columns, values kept in no column, label values, and the one link value.
 * The history length and the required flag are the same for every constant.
 */
package se.tortevio.basesupport.pojo.prc;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertySourceType;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertyType;

/**
 * The item properties the system itself defines, each with its name, default PFI number, size,
 * history length, source and type. A stored definition of the same name in properties_prp
 * replaces the default.
 */
public enum SystemDefinedItemProperty {
    // Item columns
    ITEMID("ITEMID", 0, 255, ItemPropertySourceType.ITEM, ItemPropertyType.STRING, true),
    ITEM_NAME("ITEM_NAME", 1, 255, ItemPropertySourceType.ITEM, ItemPropertyType.STRING, true),
    ITEMDPTIDREF("ITEMDPTIDREF", 2, 64, ItemPropertySourceType.ITEM, ItemPropertyType.STRING, true),
    ITEMIPF("ITEMIPF", 3, 64, ItemPropertySourceType.ITEM, ItemPropertyType.STRING, true),
    /**
     * From here on visible is false, so getDefaultItemPropertyId stores 0 and
     * ItemProperty.isVisibleInWebGui is false for these properties. DATETIME properties get size
     * 19, the length of text in DateUtil.DATETIME_PATTERN.
     */
    PFI_UPDATE_TIME("PFI_UPDATE_TIME", 4, 19, ItemPropertySourceType.ITEM, ItemPropertyType.DATETIME, false),
    PRICER_INTERNAL_ITEM_SYNC_STATE("PRICER_INTERNAL_ITEM_SYNC_STATE", 5, 64, ItemPropertySourceType.ITEM, ItemPropertyType.STRING, false),
    // Values that are not item columns
    VALID_FROM("VALID_FROM", 6, 19, ItemPropertySourceType.NONE, ItemPropertyType.DATETIME, false),
    /**
     * The stored name can differ from the constant: SIC_NUMBER is stored as "SIC_#" and
     * PL_LOCATION as "PLLOCATION". Lookups by stored name must therefore use getName, not name().
     */
    SIC_NUMBER("SIC_#", 7, 255, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    PL_ACTION("PL_ACTION", 8, 1, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    PL_ID("PL_ID", 9, 64, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    MODEL("MODEL", 10, 255, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    LINK_TRX_GROUP("LINK_TRX_GROUP", 11, 255, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    LINK_ORDER("LINK_ORDER", 12, 11, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    LINK_VISIBLE("LINK_VISIBLE", 13, 5, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    LINK_DEPARTMENT("LINK_DEPARTMENT", 14, 255, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    ACCESS_CODE("ACCESS_CODE", 15, 11, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    PRINTERNAME("PRINTERNAME", 16, 255, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    NUMBER_OF_LABELS("NUMBER_OF_LABELS", 17, 11, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    REALTIME_TRANSMISSION("REALTIME_TRANSMISSION", 18, 5, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    PRICER_API_DURATION("PRICER_API_DURATION", 19, 11, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    PRICER_API_STRONG_FLASH("PRICER_API_STRONG_FLASH", 20, 5, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    SYSTEM_PARAMETER_ID("SYSTEM_PARAMETER_ID", 21, 255, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    SYSTEM_PARAMETER_VALUE("SYSTEM_PARAMETER_VALUE", 22, 255, ItemPropertySourceType.NONE, ItemPropertyType.STRING, false),
    // Label values
    PLBARCODE("PLBARCODE", 23, 64, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    PL_LOCATION("PLLOCATION", 24, 255, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    /**
     * The four GEO_LOCATION properties are the only POSITION ones, which ItemProperty.isPosition
     * reports. getItemProperty keeps this type even when the property is a price field.
     */
    GEO_LOCATION("GEO_LOCATION", 25, 255, ItemPropertySourceType.LABEL, ItemPropertyType.POSITION, false),
    GEO_LOCATION_MANUAL("GEO_LOCATION_MANUAL", 26, 255, ItemPropertySourceType.LABEL, ItemPropertyType.POSITION, false),
    GEO_LOCATION_BLE("GEO_LOCATION_BLE", 27, 255, ItemPropertySourceType.LABEL, ItemPropertyType.POSITION, false),
    GEO_LOCATION_IR("GEO_LOCATION_IR", 28, 255, ItemPropertySourceType.LABEL, ItemPropertyType.POSITION, false),
    /**
     * The numbers skip 29 here because it belongs to FACINGS, which is declared last. So the
     * default numbers 0 to 38 are each used once, but from PLID on ordinal() no longer equals the
     * number: PLID has ordinal 29 and number 30.
     */
    PLID("PLID", 30, 20, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    PLSTATE("PLSTATE", 31, 11, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    PLTYPEIDREF("PLTYPEIDREF", 32, 11, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    PLLASTOVLDATA("PLLASTOVLDATA", 33, 255, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    PLBATTERYSTATUS("PLBATTERYSTATUS", 34, 11, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    PRELOADED("PRELOADED", 35, 255, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    LASTTRXRESPONSELIST("LASTTRXRESPONSELIST", 36, 255, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    ACCESS_CODE_RELEASED("ACCESS_CODE_RELEASED", 37, 5, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    KEYCODESTATUS("KEYCODESTATUS", 38, 4, ItemPropertySourceType.LABEL, ItemPropertyType.STRING, false),
    // Link values
    FACINGS("FACINGS", 29, 11, ItemPropertySourceType.LINK, ItemPropertyType.STRING, false);

    /**
     * This field is called name but is separate from Enum.name(): getName returns the stored name,
     * and name() returns the constant's name.
     */
    private final String name;
    private final int defaultNumber;
    private final int defaultSize;
    private final ItemPropertySourceType sourceType;
    private final ItemPropertyType type;
    private final boolean visible;

    SystemDefinedItemProperty(String name, int defaultNumber, int defaultSize, ItemPropertySourceType sourceType,
            ItemPropertyType type, boolean visible) {
        this.name = name;
        this.defaultNumber = defaultNumber;
        this.defaultSize = defaultSize;
        this.sourceType = sourceType;
        this.type = type;
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public int getDefaultNumber() {
        return defaultNumber;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    /** System-defined properties keep no history unless a stored definition asks for it. */
    public int getDefaultHistoryLength() {
        return 0;
    }

    public ItemPropertySourceType getSourceType() {
        return sourceType;
    }

    public ItemPropertyType getType() {
        return type;
    }

    /**
     * Every system-defined property is loaded at start, so a lookup by its constant always finds
     * it, whether or not properties_prp holds a definition of it.
     */
    public boolean isRequired() {
        return true;
    }

    /** A new definition with the defaults, not yet stored. */
    public ItemPropertyId getDefaultItemPropertyId() {
        // Each call builds a new object with id 0, so callers may change it freely. visible
        // becomes 1 or 0, the stored name also serves as the readable name, and the description is
        // empty. For example, ITEM_NAME gives number 1, size 255, source ITEM, type STRING and
        // visible 1.
        return new ItemPropertyId(defaultNumber, name, sourceType, visible ? 1 : 0, defaultSize, type, name, "",
                getDefaultHistoryLength());
    }
}
