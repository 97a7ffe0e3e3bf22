/*
 * Enum of label selections that assembles SQL fragments for a caller to combine: getSelect or
 * getSelectNof, then getFrom and getWhere. Linked subsets join implicitly, through the comma list
 * in FROM and the join condition in WHERE. POSTERS is unlinked and filters on label type alone.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * A subset of the labels, as selected by ESLSubsetServiceDBManager. Each subset gives the SQL
 * parts of its query on the table pricerlabel, alias pl, joined with eclink, alias l, where only
 * linked labels count. The public APIs give a subset by id.
 */
public enum ESLSubset {
    /**
     * A null condition means no filter beyond being linked.
     */
    ALL_LINKED(0, true, null),
    LINKED_OK_STATE(1, true, "pl.PLSTATE = " + ESLState.OK.getId()),
    WAITING_FOR_UPDATE(2, true, "pl.PLSTATE = " + ESLState.WAITING_FOR_UPDATE.getId()),
    ROAMING(3, true, "pl.PLSTATE = " + ESLState.ROAMING.getId()),
    LOW_BATTERY(4, true, "pl.PLBATTERYSTATUS = " + ESLBatteryState.LOW.getId()),
    POSTERS(5, false, "pl.PLTYPEIDREF = 9501");

    /**
     * Join condition, added only for linked subsets; without it, the comma FROM would pair every
     * label with every link.
     */
    private static final String LINKED = "l.LINPLIDREF = pl.PLID";

    private final int id;
    private final boolean linked;
    private final String condition;

    ESLSubset(int id, boolean linked, String condition) {
        this.id = id;
        this.linked = linked;
        this.condition = condition;
    }

    public int getId() {
        return id;
    }

    /**
     * The barcodes, each once.
     */
    public String getSelect() {
        return "DISTINCT pl.PLBARCODE";
    }

    /**
     * The number of labels, each counted once however many links it has.
     */
    public String getSelectNof() {
        // The join gives a label one row per link, which is why DISTINCT is needed for a true
        // count.
        return "COUNT(DISTINCT pl.PLID)";
    }

    public String getFrom() {
        return linked ? "pricerlabel pl, eclink l" : "pricerlabel pl";
    }

    /**
     * Labels waiting for update are left out unless includeWaitingForUpdate is set, except in the
     * subset of those labels. Ordered by barcode, so that pages taken with LIMIT follow each
     * other.
     */
    public String getWhere(boolean includeWaitingForUpdate, boolean ordered) {
        // Starting with a condition that is always present lets every later part be appended with
        // AND.
        StringBuilder where = new StringBuilder("pl.PLBARCODE IS NOT NULL");
        if (linked) {
            where.append(" AND ").append(LINKED);
        }
        if (condition != null) {
            where.append(" AND ").append(condition);
        }
        // Adding this to WAITING_FOR_UPDATE would contradict its own condition and select nothing.
        // Example: ROAMING with includeWaitingForUpdate false gives pl.PLBARCODE IS NOT NULL AND
        // l.LINPLIDREF = pl.PLID AND pl.PLSTATE = 2 AND pl.PLSTATE <> 1.
        if (!includeWaitingForUpdate && this != WAITING_FOR_UPDATE) {
            where.append(" AND pl.PLSTATE <> ").append(ESLState.WAITING_FOR_UPDATE.getId());
        }
        // ORDER BY ends the string, so a caller can add only a clause such as LIMIT after it;
        // further WHERE conditions need ordered false.
        if (ordered) {
            where.append(" ORDER BY pl.PLBARCODE");
        }
        return where.toString();
    }

    /**
     * @throws IllegalArgumentException for an id no subset has
     */
    public static ESLSubset resolve(int id) {
        for (ESLSubset subset : values()) {
            if (subset.id == id) {
                return subset;
            }
        }
        throw new IllegalArgumentException("Unknown ESL subset: " + id);
    }
}
