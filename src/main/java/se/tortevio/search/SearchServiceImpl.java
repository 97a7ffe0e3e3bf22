/*
 * Runs paged searches for items and electronic shelf labels against the database and wraps the
 * rows in item or ESL result objects. search chooses a fallback strategy. searchInternal maps each
 * SearchType to a SQL statement built from the SqlPart fragments plus an ORDER BY/LIMIT suffix,
 * and the getResult helpers run it through a QueryExecutor and pick the row populator. When a
 * search finds nothing, supplementaryItemSearch asks ItemService for other item ids and runs one
 * exact search per id on the requested page. forceUpdateBySearch and unlinkAllWithoutResponse pass
 * result barcodes to the label service, and getEslBarcodesByItemProperty runs a separate barcode
 * query.
 */
package se.tortevio.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.Remote.RemoteSearchInfo;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.ItemService;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.search.EslSearchResult;
import se.tortevio.serverapi.search.ItemSearchResult;
import se.tortevio.serverapi.search.SearchResult;
import se.tortevio.serverapi.search.SearchType;
import se.tortevio.serverapi.search.SortDirection;

/**
 * Registered as the "SearchService" bean. Apart from the injected label service it keeps no state
 * between calls, because each search creates and closes its own QueryExecutor.
 */
@Service("SearchService")
public class SearchServiceImpl implements SearchServiceInternal {

    /**
     * Label service set once in the constructor. Only forceUpdateBySearch and
     * unlinkAllWithoutResponse call it.
     */
    private final PricerLabelServiceInternal plBoundry;

    /**
     * Reusable SQL fragments that searchInternal and its helpers join to WHERE clauses, grouping
     * and the sort/limit suffix.
     */
    private enum SqlPart {

        /**
         * Left joins keep items that have no linked label, so their PLBARCODE_COUNT is 0. The
         * COUNT only gives one row per item when ITEM_GROUP is appended. SQL_CALC_FOUND_ROWS lets
         * the executor report the total hit count regardless of the LIMIT.
         */
        ITEM_SELECT("SELECT SQL_CALC_FOUND_ROWS i.*,COUNT(p.`PLBARCODE`) PLBARCODE_COUNT "
                + "FROM `item` i "
                + "LEFT JOIN `eclink` l ON l.`LINITEMIDREF`=i.`ITEMID` "
                + "LEFT JOIN `pricerlabel` p ON l.`LINPLIDREF`=p.`PLID`"),

        //Add support for search on SIC
        ITEM_SIC_SELECT("SELECT SQL_CALC_FOUND_ROWS i.*,COUNT(p.`PLBARCODE`) PLBARCODE_COUNT "
                + "FROM `item` i "
                + "LEFT JOIN `eclink` l ON l.`LINITEMIDREF`=i.`ITEMID` "
                + "LEFT JOIN `pricerlabel` p ON l.`LINPLIDREF`=p.`PLID` "
                + "LEFT JOIN item_sic AS isic ON i.ITEMID=isic.ITEMID"),

        /**
         * Implicit inner joins return only items linked to a label, one row per link. The
         * statement already ends in a WHERE clause, so callers must append conditions starting
         * with " AND".
         */
        ESL_SELECT("SELECT SQL_CALC_FOUND_ROWS i.*, pl.PLBARCODE PLBARCODE,pl.PLSTATE PLSTATE FROM item AS i, "
                + "ECLINK AS l, "
                + "PRICERLABEL AS pl "
                + "WHERE l.LINITEMIDREF=i.ITEMID AND pl.PLID = l.LINPLIDREF"),

        /**
         * Same as ITEM_SELECT and ESL_SELECT but without SQL_CALC_FOUND_ROWS. They are nested as
         * derived tables inside outer queries that carry SQL_CALC_FOUND_ROWS themselves.
         */
        ITEM_SELECT_NO_CALC("SELECT i.*,COUNT(p.`PLBARCODE`) PLBARCODE_COUNT "
                + "FROM `item` i "
                + "LEFT JOIN `eclink` l ON l.`LINITEMIDREF`=i.`ITEMID` "
                + "LEFT JOIN `pricerlabel` p ON l.`LINPLIDREF`=p.`PLID`"),

        ESL_SELECT_NO_CALC("SELECT i.*, pl.PLBARCODE PLBARCODE,pl.PLSTATE PLSTATE, pl.PLID PLID FROM item AS i, "
                + "ECLINK AS l, "
                + "PRICERLABEL AS pl "
                + "WHERE l.LINITEMIDREF=i.ITEMID AND pl.PLID = l.LINPLIDREF"),

        /**
         * Collapses the duplicate rows produced by the joins (several labels or SIC codes per
         * item) into one row per item.
         */
        ITEM_GROUP(" GROUP BY i.`ITEMID`");

        private final String sql;

        SqlPart(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }
    }

    private static final Logger log = LogManager.getLogger(SearchServiceImpl.class);

    @Autowired
    public SearchServiceImpl(PricerLabelServiceInternal plBoundry) {
        this.plBoundry = plBoundry;
    }

    /**
     * For ITEM_BY_ITEMID_OR_ITEMNAME, an exact id/SIC match is tried first and a name search
     * second. The id-style types and the name fallback get a supplementary search when they return
     * zero hits. All other types run one plain query.
     */
    @Override
    public SearchResult search(SearchType searchType, String criteria, String key, SortDirection direction, int page, int limit) {
        boolean doSupplementarySearch = false;
        switch (searchType) {
            case ITEM_BY_ITEMID_OR_ITEMNAME: {
                // A null criteria returns an empty item result with 0 hits and runs no query.
                if (criteria == null) {
                    return new ItemSearchResult(searchType, null, 0, page, limit, new LinkedList<>());
                }

                SearchResult result = searchInternal(SearchType.ITEM_BY_ITEMID_MATCH, criteria, key, direction, page, limit);
                if (result.getHits() != 0) {
                    return result;  //Already found good, returning
                } else {
                    // The case has no break, so control falls through to the cases below, which
                    // set the flag again and break. The name search then runs in the shared code
                    // after the switch.
                    searchType = SearchType.ITEM_BY_ITEMNAME;   //If no hits, search also item_name
                    doSupplementarySearch = true;
                }
            }
            case ESL_BY_ITEMID:
            case ESL_BY_ITEMID_MATCH:
            case ITEM_BY_ITEMID_MATCH:
            case ITEM_BY_ITEMID_FULLTEXT: {
                doSupplementarySearch = true;
                break;
            }
        }

        // This can also be the name search chosen above. The supplementary search runs only when
        // this one returns zero hits, and its result replaces this one only if it has hits.
        SearchResult sr = searchInternal(searchType, criteria, key, direction, page, limit);
        if (sr.getHits() == 0 && doSupplementarySearch) {
            SearchResult searchResult = supplementaryItemSearch(criteria, searchType, key, direction, page, limit);
            if (searchResult != null && searchResult.getHits() != 0) {
                sr = searchResult;
            }
        }
        return sr;
    }

    /**
     * Gets item ids from ItemService, slices them by page and runs one exact search per id with
     * page 1, limit 1 (LIMIT 0,1). Each id therefore adds at most one row. The returned total is
     * the size of the whole id list, not the number of rows collected.
     */
    private SearchResult supplementaryItemSearch(String criteria, SearchType searchType, String key, SortDirection direction, int page, int limit) {
        // The ESL types return label rows, and every other type, including the ITEM_BY_ITEMNAME
        // fallback, returns item rows.
        boolean esl = (searchType == SearchType.ESL_BY_ITEMID || searchType == SearchType.ESL_BY_ITEMID_MATCH);
        ItemService is = PricerApplicationContextHolder.getBean(ItemService.class);
        List<String> suppItemIds = is.supplementaryItemSearch(criteria);
        int totalHits = suppItemIds.size();
        // Page is 1-based. For example, page 3 with limit 10 gives from 20 and to 30, so the ids
        // at indices 20 to 29 are searched. The loop also stops at the end of the list.
        int from = limit * (page - 1);
        int to = from + limit;

        if (esl) {
            List<EslSearchResult> partial = new ArrayList<>();
            for (int i = from; i < suppItemIds.size() && i < to; i++) {
                String itemId = suppItemIds.get(i);
                partial.add((EslSearchResult) searchInternal(SearchType.ESL_BY_ITEMID_MATCH, itemId, key, direction, 1, 1));
            }
            // The per-id results are merged into one result that reports the original type and
            // criteria, not the per-id ESL_BY_ITEMID_MATCH searches.
            EslSearchResult result = new EslSearchResult(searchType, criteria, totalHits, page, limit, new ArrayList<RemoteSearchInfo>());
            for (EslSearchResult esr : partial) {
                result.getResult().addAll(esr.getResult());
            }
            return result;
        } else {
            List<ItemSearchResult> partial = new ArrayList<>();
            for (int i = from; i < suppItemIds.size() && i < to; i++) {
                String itemId = suppItemIds.get(i);
                partial.add((ItemSearchResult) searchInternal(SearchType.ITEM_BY_ITEMID_MATCH, itemId, key, direction, 1, 1));
            }
            ItemSearchResult result = new ItemSearchResult(searchType, criteria, totalHits, page, limit, new ArrayList<>());
            for (ItemSearchResult msr : partial) {
                result.getResult().addAll(msr.getResult());
            }
            return result;
        }
    }

    /**
     * Builds and runs the SQL for one SearchType. It returns null when the query throws
     * SQLException or when the type has no case here. The executor is closed in finally, after the
     * populators have read the rows.
     */
    private SearchResult searchInternal(SearchType searchType, String criteria, String key, SortDirection direction, int page, int limit) {
        QueryExecutor executor = new QueryExecutor();
        QueryExecutor.ResultSetWithTotalNoOfHits searchResult;
        try {
            switch (searchType) {
                case ITEM_BY_ALLITEMS:
                    searchResult = executor.executeQueryWithTotalNumberOfHits(SqlPart.ITEM_SELECT.getSql()
                            + " WHERE 1 "
                            + SqlPart.ITEM_GROUP.getSql()
                            + getSortAndLimitSql(key, direction, page, limit));

                    // The criteria is reported as "*" because this query has no filter.
                    return new ItemSearchResult(searchType, "*", searchResult.getTotalHits(), page, limit,
                            new RemoteItemListPopulator().populate(searchResult.getRs()));
                case ITEM_BY_LINKED:
                    return getResultByItem(null, "p.PLBARCODE IS NOT NULL", searchType, criteria, key, direction, page, limit, executor);

                case ITEM_BY_LINKED_WITH_POSITION:
                    return getResultByItem(null, "p.PLBARCODE IS NOT NULL AND EXISTS (SELECT 1 FROM pricerlabel_properties as lp WHERE p.PLBARCODE = lp.BARCODE AND lp.PROPERTY_NAME = 'GEO_LOCATION' AND lp.VALUE IS NOT NULL)", searchType, criteria, key, direction, page, limit, executor);

                case ITEM_BY_ITEMNAME:
                    // The criteria is wrapped in % wildcards and bound as a parameter, so "milk"
                    // matches any item name that contains milk.
                    return getResultByItem("%" + criteria + "%", "ITEM_NAME LIKE ? ", searchType, criteria, key, direction, page, limit, executor);

                case ITEM_BY_IPF:
                    return getResultByItem("%" + criteria + "%", "ITEMIPF LIKE ? ", searchType, criteria, key, direction, page, limit, executor);

                case ITEM_BY_ITEMID_MATCH:
                    // The same value is bound twice, once for the item id and once for the SIC, so
                    // an item matches through either column. ITEM_GROUP removes the duplicates
                    // that come from several SIC rows.
                    searchResult = executor.executeQueryWithTotalNumberOfHits(SqlPart.ITEM_SIC_SELECT.getSql() + " WHERE i.ITEMID=? OR isic.SIC=?"
                            + SqlPart.ITEM_GROUP.getSql()
                            + getSortAndLimitSql(key, direction, page, limit), criteria, criteria);

                    return new ItemSearchResult(searchType, criteria, searchResult.getTotalHits(), page, limit,
                            new RemoteItemListPopulator().populate(searchResult.getRs()));

                case ITEM_BY_ITEMID_FULLTEXT:
                    searchResult = executor.executeQueryWithTotalNumberOfHits(SqlPart.ITEM_SIC_SELECT.getSql()
                            + " WHERE i.ITEMID LIKE ? OR isic.SIC LIKE ?"
                            + SqlPart.ITEM_GROUP.getSql()
                            + getSortAndLimitSql(key, direction, page, limit), "%" + criteria + "%", "%" + criteria + "%");
                    return new ItemSearchResult(searchType, criteria, searchResult.getTotalHits(), page, limit,
                            new RemoteItemListPopulator().populate(searchResult.getRs()));

                case ITEM_BY_UPDATEDDATE:
                    // Items whose back-office command processing start matches the pattern. Each
                    // item row comes from the grouped subquery, and DISTINCT drops repeats when an
                    // item appears in several commands.
                    return getResultfromSQL("SELECT SQL_CALC_FOUND_ROWS DISTINCT sl.* FROM backoffice_command_history bc, backoffice_command_entry_history bcent, (" + SqlPart.ITEM_SELECT_NO_CALC.getSql() + SqlPart.ITEM_GROUP.getSql() + ") AS sl WHERE bc.ID=bcent.BACKOFFICE_COMMAND_ID AND sl.ITEMID=bcent.ITEM_ID AND bc.BACK_OFFICE_PROCESSING_STARTED LIKE ?" + getSortAndLimitSql(key, direction, page, limit), "%" + criteria + "%", searchType, criteria, page, limit, executor, true);
                case ITEM_WITH_TIMEDUPDATES:
                    return getResultfromSQL("SELECT SQL_CALC_FOUND_ROWS DISTINCT sl.* FROM item_delayed id INNER JOIN (" + SqlPart.ITEM_SELECT_NO_CALC.getSql() + SqlPart.ITEM_GROUP.getSql() + ") AS sl ON id.ITEMID = sl.ITEMID WHERE VALID_FROM LIKE ?" + getSortAndLimitSql(key, direction, page, limit), "%" + criteria + "%", searchType, criteria, page, limit, executor, true);
                case ITEM_BY_ESLMODEL:
                    // An unknown model name makes getModelId return -1, and that value is bound as
                    // the model id.
                    return getResultByItem(getModelId(criteria), "l.ECMODEL_ID=?", searchType, criteria, key, direction, page, limit, executor);
                case ITEM_BY_ESL_OK:
                    // Each state id is passed as a string because getItemByEslState binds it as
                    // the single query parameter.
                    return getItemByEslState(searchType, String.valueOf(ESLState.OK.getId()), key, direction, page, limit, executor);
                case ITEM_BY_ESL_WAITING:
                    return getItemByEslState(searchType, String.valueOf(ESLState.WAITING_FOR_UPDATE.getId()), key, direction, page, limit, executor);
                case ITEM_BY_ESL_ROAMING:
                    return getItemByEslState(searchType, String.valueOf(ESLState.ROAMING.getId()), key, direction, page, limit, executor);

                case ESL_BY_ITEMID:
                    // The right join keeps labels whose item has no SIC row. Grouping by barcode
                    // gives one row per label even when the item id or several SICs match the
                    // pattern.
                    searchResult = executor.executeQueryWithTotalNumberOfHits("SELECT SQL_CALC_FOUND_ROWS sl.* FROM item_sic AS isic RIGHT JOIN (" + SqlPart.ESL_SELECT_NO_CALC.getSql() + " AND pl.PLBARCODE IS NOT NULL)AS sl ON sl.ITEMID=isic.ITEMID WHERE sl.ITEMID LIKE ? OR isic.SIC LIKE ? GROUP BY sl.PLBARCODE"
                            + getSortAndLimitSql(key, direction, page, limit), "%" + criteria + "%", "%" + criteria + "%");
                    return new EslSearchResult(searchType, criteria, searchResult.getTotalHits(), page, limit,
                            new RemoteSearchInfoListPopulator().populate(searchResult.getRs()));
                case ESL_BY_ITEMID_MATCH:
                    return getResultByESL(criteria, "AND i.ITEMID=?", searchType, criteria, key, direction, page, limit, executor);
                case ESL_BY_STATE_ROAMING:
                    // With no criteria this is a plain state filter. Otherwise the criteria is
                    // read as a number of days.
                    if (criteria == null || criteria.isEmpty()) {
                        return getResultByESL(getESLState(searchType), "AND pl.PLSTATE=?", searchType, criteria, key, direction, page, limit, executor);
                    }
                    // A non-numeric criteria throws NumberFormatException, which the SQLException
                    // handler below does not catch.
                    int days = Integer.parseInt(criteria);
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -1 * days);
                    // The cutoff is now minus the given days. For example, "7" selects labels that
                    // entered roaming, or whose item was updated, within the last seven days. The
                    // formatted string is written straight into the SQL text, so no parameter is
                    // bound.
                    String oldestDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
                    return getResultfromSQL("SELECT SQL_CALC_FOUND_ROWS "
                            + "  i.*, "
                            + "  pl.PLBARCODE PLBARCODE, "
                            + "  pl.PLSTATE PLSTATE "
                            + "FROM "
                            + "  item AS i, "
                            + "  ECLINK AS l, "
                            + "  PRICERLABEL AS pl, "
                            + "  plroaminfo AS plri "
                            + "WHERE "
                            + "  pl.PLSTATE = 2 AND "
                            + "  l.LINITEMIDREF != '-1' AND "
                            + "  pl.PLID = l.LINPLIDREF AND "
                            + "  pl.PLID = plri.REGPLIDREF AND "
                            + "  l.LINITEMIDREF = i.ITEMID AND "
                            + "  pl.PLBARCODE IS NOT NULL AND "
                            + "  ( "
                            + "(plri.timeenteredinroaming>='" + oldestDate + "') OR (i.pfi_update_time >='" + oldestDate + "') "
                            + ")"
                            + getSortAndLimitSql(key, direction, page, limit), null, searchType, criteria, page, limit, executor, false);
                case ESL_BY_STATE_WFU:
                case ESL_BY_STATE_FAILED:
                    return getResultByESL(getESLState(searchType), "AND pl.PLSTATE=?", searchType, criteria, key, direction, page, limit, executor);
                case ESL_BY_PLBARCODE:
                    searchResult = executor.executeQueryWithTotalNumberOfHits(SqlPart.ESL_SELECT.getSql()
                            + " AND pl.PLBARCODE LIKE ?" + getSortAndLimitSql(key, direction, page, limit)
                            , "%" + criteria + "%");
                    return new EslSearchResult(searchType, criteria, searchResult.getTotalHits(), page, limit,
                            new RemoteSearchInfoListPopulator().populate(searchResult.getRs()));

                case ESL_SHORT_BY_ESLMODEL:
                    return getResultByESL(getModelId(criteria), "AND l.ECMODEL_ID=?", searchType, criteria, key, direction, page, limit, executor);

                case ESL_BY_ALL_POSTERS:
                    return getResultByESL(null, "AND pl.PLTYPEIDREF=9501", searchType, criteria, key, direction, page, limit, executor);
                case ESL_BY_STATE_WAITING_FOR_PRICE:
                    return getResultByESL(1, "AND pl.PLSTATE=?", searchType, criteria, key, direction, page, limit, executor);
                case ESL_BY_BATTERY_LOW:
                    return getResultByESL(ESLBatteryState.LOW.getId(), "AND pl.PLBATTERYSTATUS=?", searchType, criteria, key, direction, page, limit, executor);
                case ESL_BY_PRICEUPDATE:
                    return getResultfromSQL("SELECT SQL_CALC_FOUND_ROWS DISTINCT sl.* FROM backoffice_command_history bc, "
                            + "backoffice_command_entry_history bcent, "
                            + "backoffice_command_esl_history bcesl, "
                            + "(" + SqlPart.ESL_SELECT_NO_CALC.getSql() + " AND pl.PLBARCODE IS NOT NULL) AS sl "
                            + "WHERE bc.ID=bcent.BACKOFFICE_COMMAND_ID AND sl.ITEMID=bcent.ITEM_ID AND bcent.PRICE_CHANGE=true "
                            + "AND bcent.id=bcesl.BACKOFFICE_COMMAND_ENTRY_ID AND sl.PLBARCODE=bcesl.BARCODE AND bc.BACK_OFFICE_PROCESSING_STARTED LIKE ?"
                            + getSortAndLimitSql(key, direction, page, limit), "%" + criteria + "%", searchType, criteria, page, limit, executor, false);
                case ESL_BY_STATE_UNLINKED_NOT_FOUND:
                    // Rows come from pricerlabel_unlinked, with empty item columns and a fixed
                    // PLSTATE. UNLINKTIME is passed as an extra column so that the ESL populator
                    // reads it as well.
                    return getResultfromSQL("SELECT SQL_CALC_FOUND_ROWS pu.PLBARCODE PLBARCODE, \"\" ITEMID, \"\" ITEM_NAME, 5 PLSTATE, DATE_FORMAT(pu.UNLINKTIME, '%Y-%m-%d %H:%i:%s') UNLINKTIME "
                            + "FROM pricerlabel_unlinked pu"
                            + getSortAndLimitSql(key, direction, page, limit), null, searchType, criteria, page, limit, executor, false, "UNLINKTIME");
                case ESL_BY_STATE_ROAMING_LVL_3:
                    // The ROAMING state id is bound to the PLSTATE placeholder inside the
                    // subquery. Only labels with a plroaminfo row at ROAMLEVEL 3 are kept.
                    return getResultfromSQL("SELECT SQL_CALC_FOUND_ROWS * "
                            + "FROM plroaminfo pr "
                            + "INNER JOIN (" + SqlPart.ESL_SELECT_NO_CALC.getSql() + " AND pl.PLBARCODE IS NOT NULL AND pl.PLSTATE=?)"
                            + "AS sl ON pr.PLBARCODE = sl.PLBARCODE WHERE pr.ROAMLEVEL=3"
                            + getSortAndLimitSql(key, direction, page, limit), ESLState.ROAMING.getId() , searchType, criteria, page, limit, executor, false);
            }
        } catch (SQLException e) {
            // The error is logged, and callers receive null instead of an exception.
            log.error("E52179 : Search failed.", e);
            return null;
        } finally {
            executor.close();
        }
        // Reached only for a SearchType with no case in the switch.
        return null;
    }

    /**
     * Derived table a holds the item ids linked to a label in the given state, and b holds every
     * item's total barcode count. Joining them with item and grouping by item gives one row per
     * item even when several of its labels are in that state. The state id arrives as criteria and
     * is bound to the only placeholder.
     */
    private SearchResult getItemByEslState(SearchType searchType, String criteria, String key, SortDirection direction, int page, int limit, QueryExecutor executor) throws SQLException {
        String sql = "SELECT SQL_CALC_FOUND_ROWS i.*, b.`PLBARCODE_COUNT` FROM ("
            + "SELECT l.`LINITEMIDREF` FROM eclink l "
            + "LEFT JOIN pricerlabel p ON l.`LINPLIDREF` = p.`PLID` "
            + "WHERE p.`PLSTATE` = ?) AS a "
            + "LEFT JOIN ("
            + "SELECT l.`LINITEMIDREF`, count(p.`PLBARCODE`) PLBARCODE_COUNT FROM eclink l "
            + "LEFT JOIN pricerlabel p ON l.`LINPLIDREF` = p.`PLID` "
            + "GROUP BY l.`LINITEMIDREF`"
            + ") AS b "
            + "ON a.`LINITEMIDREF` = b.`LINITEMIDREF` "
            + "LEFT JOIN `item` i ON a.`LINITEMIDREF`=i.`ITEMID` "
            + "WHERE i.`ITEMID` IS NOT NULL";
        sql += SqlPart.ITEM_GROUP.getSql();
        sql += getSortAndLimitSql(key, direction, page, limit);
        return getResultfromSQL(sql, criteria, searchType, criteria, page, limit, executor, true);
    }

    /**
     * Runs the search with page and limit -1, which adds no LIMIT clause, and casts the result to
     * EslSearchResult, so the type must be one that yields ESL rows. Each barcode is validated and
     * force-updated at Update priority. An invalid barcode is logged and skipped, and the loop
     * moves on.
     */
    @Override
    public void forceUpdateBySearch(SearchType searchType, String criteria) {
        EslSearchResult searchResult = (EslSearchResult) search(searchType, criteria, null, null, -1, -1);
        for (RemoteSearchInfo remote : searchResult.getResult()) {
            try {
                plBoundry.forcedUpdate(new ValidESLBarcode(remote.getEslBarcode()), TransmissionPriority.Update);
            } catch (InvalidBarcodeException ex) {
                log.error("E52180 : invalid barcode", ex);
            }
        }
    }

    /**
     * Looks up the model by name through the configuration service and returns its numeric id, or
     * -1 when no model has that name.
     */
    private int getModelId(String criteria) {
        ESLConfigurationServiceInternal configurationSevice = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class);
        ESLModel model = configurationSevice.getModelByName(criteria);
        if (model != null) {
            return model.getId().getId();
        } else {
            return -1; //fails
        }
    }

    /**
     * Item query with a caller-supplied WHERE condition. param fills its single placeholder, or is
     * null when the condition has none.
     */
    private SearchResult getResultByItem(Object param, String where, SearchType searchType, String criteria, String key, SortDirection direction, int page, int limit, QueryExecutor executor) throws SQLException {
        return getResultfromSQL(SqlPart.ITEM_SELECT.getSql()
                + " WHERE " + where
                + SqlPart.ITEM_GROUP.getSql()
                + getSortAndLimitSql(key, direction, page, limit), param, searchType, criteria, page, limit, executor, true);
    }

    /**
     * ESL query limited to labels with a barcode. where must begin with "AND" because ESL_SELECT
     * already has a WHERE clause.
     */
    private SearchResult getResultByESL(Object param, String where, SearchType searchType, String criteria, String key, SortDirection direction, int page, int limit, QueryExecutor executor) throws SQLException {
        return getResultfromSQL(SqlPart.ESL_SELECT.getSql()
                + " AND pl.PLBARCODE IS NOT NULL " + where
                + getSortAndLimitSql(key, direction, page, limit), param, searchType, criteria, page, limit, executor, false);
    }

    /**
     * A null param runs the statement without bound values. items chooses between the item and the
     * ESL populator, and plusColumns is only passed to the ESL populator.
     */
    private SearchResult getResultfromSQL(String sql, Object param, SearchType searchType, String criteria, int page, int limit, QueryExecutor executor, boolean items, String... plusColumns) throws SQLException {
        QueryExecutor.ResultSetWithTotalNoOfHits searchResult;
        if (param != null) {
            searchResult = executor.executeQueryWithTotalNumberOfHits(sql, param);
        } else {
            searchResult = executor.executeQueryWithTotalNumberOfHits(sql);
        }

        if (items) {
            return new ItemSearchResult(searchType, criteria, searchResult.getTotalHits(), page, limit,
                    new RemoteItemListPopulator().populate(searchResult.getRs()));
        } else {
            return new EslSearchResult(searchType, criteria, searchResult.getTotalHits(), page, limit,
                    new RemoteSearchInfoListPopulator().populate(searchResult.getRs(), plusColumns));
        }
    }

    /*
     * Returns the ESL state id searched for by a state SearchType, 0 for any other type.
     */
    private int getESLState(SearchType searchType) {
        switch (searchType) {
            case ESL_BY_STATE_WFU:
                return ESLState.WAITING_FOR_UPDATE.getId();
            case ESL_BY_STATE_FAILED:
                return ESLState.FAILED.getId();
            case ESL_BY_STATE_ROAMING:
                return ESLState.ROAMING.getId();
            default:
                return 0;
        }
    }

    /**
     * The sort clause comes before LIMIT, so each page is cut from the sorted rows.
     */
    private String getSortAndLimitSql(String key, SortDirection direction, int page, int limit) {
        return getSortSql(key, direction) + getLimitSql(page, limit);
    }

    private String getSortSql(String key, SortDirection direction) {
        String sortSql = "";
        // Sorting needs both a key and a direction. A key that is not purely word characters gives
        // only a space and no ORDER BY. For example, "ITEM_NAME" with DESCENDING gives "  ORDER BY
        // ITEM_NAME DESC".
        if (key != null && direction != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(" ");
            if (key.matches("\\w+")) {
                sb.append(" ORDER BY ");
                sb.append(key);
                switch (direction) {
                    case ASCENDING:
                        sb.append(" ASC");
                        break;
                    case DESCENDING:
                        sb.append(" DESC");
                        break;
                }
            }
            sortSql = sb.toString();
        }
        return sortSql;
    }

    private String getLimitSql(int page, int limit) {
        // A negative page or limit leaves out LIMIT and returns all rows. Otherwise the offset is
        // limit times (page minus 1), so page 2 with limit 25 gives " LIMIT 25,25".
        return (page >= 0 && limit >= 0) ? " LIMIT " + limit * (page - 1) + "," + limit : "";
    }

    @Override
    public void unlinkAllWithoutResponse() {
        // Page and limit -1 fetch every unlinked row. No ORDER BY is added because the sort key is
        // null, even though a direction is given.
        EslSearchResult unlinkAll = (EslSearchResult) search(SearchType.ESL_BY_STATE_UNLINKED_NOT_FOUND, null, null, SortDirection.ASCENDING, -1, -1);
        for (RemoteSearchInfo rsi : unlinkAll.getResult()) {
            try {
                // Every unlinked barcode is passed to unlinkByBarcode with null item arguments.
                plBoundry.unlinkByBarcode(rsi.getEslBarcode(), null, null, null, false, null, true);
            } catch (InvalidBarcodeException ex) {
                //Not possible
            }
        }
    }

    /**
     * The column to compare is taken from the property name and placed directly into the SQL, and
     * the value is bound as a string. DISTINCT returns each matching barcode once. On SQLException
     * the error is logged and the barcodes read so far are returned.
     */
    @Override
    public Collection<ESLBarcode> getEslBarcodesByItemProperty(ItemPropertyValue property
    ) {
        List<ESLBarcode> barcodes = new ArrayList<>();
        ResultSet rs = null;

        try (QueryExecutor qs = new QueryExecutor()) {
            rs = qs.executeQueryWithTotalNumberOfHits("SELECT SQL_CALC_FOUND_ROWS DISTINCT pl.plbarcode FROM pricerlabel pl, eclink ecl, item i WHERE pl.plId=ecl.linplidref AND ecl.linitemidref=i.itemid AND " + property.getName().getName() + "=?",
                    String.valueOf(property.getValue())).getRs();
            while (rs.next()) {
                barcodes.add(new ESLBarcode(rs.getString(1)));
            }
        } catch (SQLException e) {
            log.error("L44761 : SQL exception", e);
        } finally {
            // The executor is closed by try-with-resources and the result set separately here. A
            // failure to close is only logged.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.error("L44760 : SQL exception", e);
                }
            }
        }

        return barcodes;
    }

}
