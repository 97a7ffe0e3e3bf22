/*
 * Each constant carries a database id and a label page number, passed to the constructor in that
 * order.
 */
package se.tortevio.serverapi.ec;

/**
 * The DM page an IR key button shows: getPage() is the page number on the label and getDbId() the
 * id the page's view is stored under.
 */
public enum IRKeyDMPage {
    /**
     * For both constants the two numbers are equal: 0 and 0, then 1 and 1.
     */
    PricePage(0, 0),
    BarcodePage(1, 1);

    private final int dbId;

    private final int page;

    IRKeyDMPage(int dbId, int page) {
        this.dbId = dbId;
        this.page = page;
    }

    public int getDbId() {
        return dbId;
    }

    public int getPage() {
        return page;
    }
}
