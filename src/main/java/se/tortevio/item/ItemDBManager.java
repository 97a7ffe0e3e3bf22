/*
 * Spring service that reads and updates item data in the database: item count and ITEMID column
 * size, barcode-to-item links, a flat info map per label, item searches, and future updates held
 * in ITEM_DELAYED. Connections come either from the injected IDBFactory or from the
 * DBConnectionManager singleton. Each method takes a connection, runs its query and frees the
 * connection to the same source in finally. Column names are resolved through itemPropertyService
 * to build property values. Most errors are logged and a default or partial result is returned,
 * while the item-specific lookups turn SQLException into ItemNotExistException.
 */
package se.tortevio.item;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.IStatement;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.entity.PLRoamInfoEntity;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Registered under the bean name ItemDBManager; getSingleton returns this same container-managed
 * instance by looking it up by type.
 */
@Service("ItemDBManager")
public class ItemDBManager {
	private static final Logger log = LogManager.getLogger(ItemDBManager.class);


	/**
	 * Fallback returned by getItemIdLength when the ITEMID column size cannot be read from
	 * metadata.
	 */
	private static final int MAX_ITEM_LENGTH = 20;

    /**
     * Source of connections and statements for the methods that use IConnection; the other methods
     * borrow from DBConnectionManager instead.
     */
    IDBFactory dbFactory;

    private final ItemPropertyServiceInternal itemPropertyService;
    private final PLRoamInfoRepository roamInfoRepo;

    /**
     * Spring supplies all three collaborators through this constructor.
     */
    @Autowired
    protected ItemDBManager(ItemPropertyServiceInternal itemPropertyService, PLRoamInfoRepository roamInfoRepo, IDBFactory dbFactory) {
        this.itemPropertyService = itemPropertyService;
        this.roamInfoRepo = roamInfoRepo;
        this.dbFactory = dbFactory;
    }

    public static ItemDBManager getSingleton() {
        return PricerApplicationContextHolder.getBean(ItemDBManager.class);
    }

    // Combines the date and time parts of a column as "date time"
    private String getFormattedTime(ResultSet rset, int i) throws SQLException{
        Date d = rset.getDate(i);
        Time t = rset.getTime(i);

        return d+" "+t;
    }

	/**
	 * Returns the number of rows in ITEM, or 0 if the query fails; count(*) yields a single row,
	 * so the loop runs once.
	 */
	public int getItemsCount() {
		IConnection oCon = null;
		IStatement  oStmt = null;
		ResultSet  oRSet = null;
		int returnValue = 0;
		try {
			oCon = dbFactory.createConnection();
			oStmt =dbFactory.createStatement(oCon);
			oRSet = oStmt.executeQuery("Select count(*) from item".toUpperCase());
			while (oRSet.next()) {
				returnValue = oRSet.getInt(1);
				log.debug("D18080 : ItemDBManager, getItemsCount: " + returnValue);
			}
		} catch (SQLException e) {
			log.error("E18081 : Error in getting item count " +e.getMessage(), e);
		} finally {
			try {
				if (oRSet == null) {
				} else 
					oRSet.close();
				if (oStmt == null) {
				} else 
					oStmt.close();
			} catch (SQLException e) {
				log.error("E18160 : Error while closing result set in getItemsCount method of ItemDBManager " + e.getMessage());
			}
			// Reached even when closing fails, because close errors are caught just above.
			dbFactory.freeConnection(oCon);
		}
		return returnValue;
	}

    /**
     * Reads the declared size of ITEM.ITEMID from JDBC metadata. If no metadata row matches,
     * next() returns false and getInt throws. The method then falls back to MAX_ITEM_LENGTH (20),
     * just as it does for any other SQL error.
     */
    public int getItemIdLength() {
        int ItemIdLength = 0;
        IConnection oCon = null;
        ResultSet  oRSet = null;
        try {
            oCon = dbFactory.createConnection();
            oRSet = oCon.getMetaData().getColumns(null,null,"ITEM","ITEMID");
            oRSet.next();
            ItemIdLength = oRSet.getInt("COLUMN_SIZE");
        } catch (SQLException e) {
            log.error("E18100 : Exception in getItemIdLength method " +e.getMessage(), e);
            return MAX_ITEM_LENGTH;
        } finally {
            try {
                if (oRSet == null) {
                } else oRSet.close();
            } catch (SQLException e) {
                log.error("E18163 : Error while closing result set in getItemIdLength method of ItemDBManager " + e.getMessage());
            }
            dbFactory.freeConnection(oCon);
        }
        return ItemIdLength;
    }

    /**
     * Joins ITEM, ECLINK and PRICERLABEL to find the item linked to the label with this barcode.
     * Only the first row is used; null is returned when nothing matches or the query fails.
     */
    public String getItemIdLinkedToBarcode(String barcode){
        String itemID = null;
        String sql = "SELECT ITEMID FROM ITEM A, PRICERLABEL B, ECLINK C WHERE A.ITEMID = C.LINITEMIDREF AND C.LINPLIDREF = B.PLID AND B.PLBARCODE = ?;";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {

            con = DBConnectionManager.getSingleton().getConnection();
            stmt = con.prepareStatement(sql);
            stmt.setString(1, barcode);
            rset = stmt.executeQuery();       

            if (rset != null) {
                if (rset.next()) {
                    itemID = rset.getString(1);
                }
            }
        } catch (SQLException sqle){
            log.error("E45044 : SQL error in getItemIdLinkedToBarcode. \n" + sql + "\n" + barcode, sqle);
            return itemID;
        } finally {
            try {
                if (rset != null){
                    rset.close();
                }
                if (stmt != null){
                    stmt.close();
                }
            } catch (SQLException sqlex){
                log.error("E45045 : Failed to close sql resources in getItemIdLinkedToBarcode.", sqlex);
            }
            DBConnectionManager.getSingleton().freeConnection(con);
        }

        return itemID;
    }

    /**
     * Builds one flat map for a label by adding, in order, all PRICERLABEL columns by name, the
     * current PRICERLABEL_PROPERTIES rows, roaming info and the item's properties. Later steps
     * overwrite earlier keys on a clash, so an item property wins over a label column of the same
     * name.
     */
    @Transactional(readOnly = true)
    public Map<String, String> getPLInfo(String barcode, Item item){
        // A null item is only logged; the label and roaming data are still gathered and returned.
        if(item == null){
            log.error("E18237 : Failed to fetch any item for barcode=" + barcode);
        }
        Map<String, String> plInfo = new HashMap<>();
        String plinfoSql = "SELECT * FROM PRICERLABEL WHERE PLBARCODE = ?;";

		String plproperties = "SELECT * FROM PRICERLABEL_PROPERTIES A INNER JOIN PRICERLABEL B WHERE A.BARCODE = B.PLBARCODE AND B.PLBARCODE = ? AND A.CURRENT = 1;";

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
		int i = 0;
        try {

            con = DBConnectionManager.getSingleton().getConnection();
            stmt = con.prepareStatement(plinfoSql);
            stmt.setString(1, barcode);
            rset = stmt.executeQuery();       

            // Only the first matching label row is copied; JDBC columns are 1-based, hence i+1.
            if (rset != null && rset.next()) {
                int columnCount = rset.getMetaData().getColumnCount();
                for(i = 0; i < columnCount; i++){
                    plInfo.put(rset.getMetaData().getColumnName(i+1), rset.getString(i+1));
                }
            }

			// The first result set and statement are closed before the variables are reused for
			// the properties query, so the finally block only has to close the second pair.
			if (rset != null) {
				rset.close();
			}
			stmt.close();
			stmt = con.prepareStatement(plproperties);
			stmt.setString(1, barcode);
			rset = stmt.executeQuery();
			if(rset != null) {
				while(rset.next()) {
					// Each properties row with A.CURRENT = 1 adds one entry, using its third
					// column as the key and its fourth as the value.
					plInfo.put(rset.getString(3), rset.getString(4));
				}
			} 
			
            // Roaming fields are added only when the repository holds an entry for this barcode,
            // and they overwrite the PLBARCODE read above.
            PLRoamInfoEntity plRoamInfoEntity = roamInfoRepo.findOne(barcode);
            if (plRoamInfoEntity != null) {
                plInfo.put("PLBARCODE", plRoamInfoEntity.getPlBarcode().getBarcode());
                plInfo.put("ROAMLEVEL", Integer.toString(plRoamInfoEntity.getRoamLevel()));
                plInfo.put("ROAMSWEEP", Integer.toString(plRoamInfoEntity.getRoamSweep()));
                plInfo.put("TIMEENTEREDINROAMING", plRoamInfoEntity.getTimeEnterdRoaming().toString());
            }

            if(item != null) {
                for(ItemPropertyValue ipv : item.getItemProperties().values()) {
                    plInfo.put(ipv.getName().getName(), ipv.getValue());
                }
            }
        } catch (SQLException sqle){
            // Returns whatever was gathered before the failure; the finally block still releases
            // the resources.
            log.error("E18238 : SQL error in getPLInfo. \n" + plinfoSql + "\n" + barcode, sqle);
            return plInfo;
        } finally {
            try {
                if (rset != null){
                    rset.close();
                }
                if (stmt != null){
                    stmt.close();
                }
            } catch (SQLException sqlex){
                log.error("E18239 : Failed to close sql resources in getPLInfo.", sqlex);
            }
            DBConnectionManager.getSingleton().freeConnection(con);
        }

        return plInfo;
    }

    /**
     * Tries each field in order and returns the hits of the first field that finds anything. For
     * fields {itemid, NAME}, a query with no ITEMID or SIC match falls through to a search on
     * NAME. An empty array, or no hits at all, gives an empty list.
     */
    public List<String> supplementaryItemSearch(String[] fields, String field){
        List<String> ret = new ArrayList<>();
        for(String f : fields){
            ret = getSearchResult(f, field);
            if(!ret.isEmpty())
                break;
        }
        return ret;
    }

    //SICs are stored in the ITEM_SIC table while the rest of the fields can be found in the ITEM table. The preparation of the query differs depending on field.
    private List<String> getSearchResult(String field, String query){
        String sq;
        String[] vals;
        List<String> results = new LinkedList<>();
        // For itemid, the query matches both the ITEMID column and the SICs in ITEM_SIC, so the
        // value is bound twice. UNION drops duplicate rows, and results come newest
        // PFI_UPDATE_TIME first.
        if(field.equalsIgnoreCase("itemid")){
            sq = "SELECT SORTED.ITEMID FROM (SELECT ITEM.ITEMID, ITEM.PFI_UPDATE_TIME FROM ITEM WHERE ITEM.ITEMID=?"
                + " UNION SELECT ITEM_SIC.ITEMID, ITEM.PFI_UPDATE_TIME FROM ITEM_SIC JOIN ITEM ON ITEM.ITEMID = ITEM_SIC.ITEMID WHERE ITEM_SIC.SIC=?"
                + " ) AS SORTED"
                + " ORDER BY PFI_UPDATE_TIME DESC;";
            vals = new String[]{query, query};
        }
        else{
            // The field name goes into the SQL text itself, so it is used only when the item
            // property service knows a property by that name. Otherwise an empty list is returned
            // without querying.
            if(itemPropertyService.getProperty(field) == null){
                log.error("E18251 : Search field is not a defined item property: " + field);
                return results;
            }
            sq = "SELECT ITEMID FROM ITEM WHERE " + field + "=? ORDER BY PFI_UPDATE_TIME DESC";
            vals = new String[]{query};
        }

        try(
             Connection con = DBConnectionManager.getSingleton().getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(sq);
            ){
            preparedStatement.setString(1, vals[0]);
            // Only the itemid query has a second placeholder.
            if(vals.length == 2)
                preparedStatement.setString(2, vals[1]);
            try(ResultSet rs = preparedStatement.executeQuery()){
                while(rs.next()){
                    results.add(rs.getString(1));
                }
            }
        } catch(SQLException e){
            // On error the list keeps any ids read before the failure.
            log.error("E18251 : Error in searching sql: " + sq, e);
        }
        return results;
    }

    /*****************************************************************************/
    /***************************** ITEM DELAYED **********************************/
    /*****************************************************************************/
    /**
     * Gets future itemproperties from ITEM_DELAYED. 
     * @return List of delayed itemproperties
     */
    public List<Map< ItemPropertyName,ItemPropertyValue>> getItemDelayed(java.util.Date date1){
        IConnection oCon  = null;
        ResultSet  oRS   = null;
        IStatement  oStmt = null;

        ItemPropertyId iPropId = null;

        List<Map<ItemPropertyName,ItemPropertyValue>> itemDelayedProperties = new ArrayList<>();
        String dateString;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            
            oCon = dbFactory.createConnection();
            oStmt =dbFactory.createStatement(oCon,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            java.util.Date date = date1;
            SimpleDateFormat sdf1= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateString = sdf1.format(date);    
            oRS = oStmt.executeQuery("SELECT * FROM ITEM_DELAYED WHERE  VALID_FROM <= '"+dateString+"'");

            while (oRS.next()) {
                int noCols = oRS.getMetaData().getColumnCount();
                Map<ItemPropertyName,ItemPropertyValue> itemProps = new HashMap<>();
                for (int i = 0; i < noCols; i++) {
                    if (oRS.getObject(i+1) == null) continue;
                    iPropId = (itemPropertyService.getProperty(oRS.getMetaData().getColumnName(i+1))).getId();
                    if( iPropId.getName().equals(SystemDefinedItemProperty.VALID_FROM.getName())){
                        Timestamp timeStamp = oRS.getTimestamp(i+1);
                        String validFrom = sdf.format(timeStamp);
                        itemProps.put(iPropId, new ItemPropertyValue(iPropId,validFrom));
                    }else if(iPropId.getName().equals(SystemDefinedItemProperty.PFI_UPDATE_TIME.getName())){
                        Timestamp oldtimestamp = oRS.getTimestamp(i+1);
                        // If no timestamp can be read, the current time is used as the update
                        // time.
                        if(oldtimestamp == null){
                            long currentTime = System.currentTimeMillis();
                            Timestamp new_timestamp = new java.sql.Timestamp (currentTime);
                            oldtimestamp =  new_timestamp;
                        }
                        String lastupdate = sdf.format(oldtimestamp);
                        itemProps.put(iPropId, new ItemPropertyValue(iPropId,lastupdate));
                    }else{
                        itemProps.put(iPropId, new ItemPropertyValue(iPropId, oRS.getString(i+1)));
                    }
                }
                itemDelayedProperties.add(itemProps);   
            }
        } catch (SQLException e) {
            // Rows collected before the failure are still returned.
            log.error("E18187 : Error in Query to Database in getting item Delayed " + e.getMessage(), e);
        } finally {
            try {
                if (oRS != null) oRS.close();
                if (oStmt != null) oStmt.close();
            } catch (SQLException e) {
                log.debug("D18188 : Error in closing statement   " , e);
                log.error("E18189 : Error in closing statement  " + e.getMessage());
            }
            dbFactory.freeConnection(oCon);
        }
        return itemDelayedProperties;
    }

    /**
     * Delete an item from the dabatabase which had a futured updated value.
     * @param itemid
     * @param validFrom
     */
    public void deleteItemDelayed(String itemid,String validFrom){
        Connection con = null;
        try {
            con = DBConnectionManager.getSingleton().getConnection();
            try (PreparedStatement stmt = con.prepareStatement(
                    "DELETE FROM ITEM_DELAYED WHERE VALID_FROM=? AND ITEMID=?")) {
                stmt.setString(1, validFrom);
                stmt.setString(2, itemid);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            log.error("E18190 : Error in Query to Database in Deleting item from item Delayed: " + e.getMessage(), e);
        } finally {
            DBConnectionManager.getSingleton().freeConnection(con);
        }
    }

    /**
     * Gets future itemproperties from ITEM_DELAYED. 
     * @param oldItem
     * @return List of delayed itemproperties
     */
    public List<RemoteItem> getItemDelayed(Item oldItem) throws ItemNotExistException {
        IConnection oCon  = null;
        ResultSet  oRS   = null;
        IPreparedStatement  oPreStmtGetItem = null;

        ItemId itemId;
        ItemPropertyId iPropId = null;

        List<RemoteItem> items = new ArrayList<>();
        Map<ItemPropertyName,ItemPropertyValue> props =null;
        
        itemId = oldItem.getItemId();
        try {
            
            // Copied into a new map, so the overlays below never write into oldItem's own property
            // map.
            props = new HashMap<>(oldItem.getItemProperties());

            oCon = dbFactory.createConnection();
            oPreStmtGetItem = dbFactory.createPreparedStatement("Select * from ITEM_DELAYED where  ".toUpperCase()
                    + "ITEMID" +" =? order by Valid_from ASC",oCon);
            oPreStmtGetItem.setString(1, itemId.getItemId());
            oRS = oPreStmtGetItem.executeQuery();

            while (oRS.next()) {
                int noCols = oRS.getMetaData().getColumnCount();
        
                for (int i = 0; i < noCols; i++) {
                    String colName = oRS.getMetaData().getColumnName(i+1);
                    ItemProperty prop = itemPropertyService.getProperty(colName);
                    // Columns without a matching item property are logged and skipped rather than
                    // failing the whole read.
                    if(prop == null) {
                        log.error("L65077 : Internal error. Column in item db table not defined as item property, col "+ colName);
                        continue;
                    }
                    iPropId = prop.getId();
                    if (oRS.getObject(i+1) == null) continue;
                    // Timestamp columns are rendered through getFormattedTime; a null timestamp
                    // has already been skipped above, so the older value stays.
                    if (colName.equalsIgnoreCase("PFI_UPDATE_TIME") || colName.equalsIgnoreCase("VALID_FROM")){
                        String lastupdate = getFormattedTime(oRS,i+1);
                        props.put(iPropId, new ItemPropertyValue(iPropId,lastupdate));
                    }else{
                        props.put(iPropId, new ItemPropertyValue(iPropId, oRS.getString(i+1)));
                    }
                }
                RemoteItem item = new RemoteItem();
                Map<String,String> remoteProps = new HashMap<>();
                for(ItemPropertyValue ipv : props.values())
                    remoteProps.put(ipv.getName().getName(), ipv.getValue());
                
                item.setItemProperties(remoteProps);
                // The name always comes from oldItem, even when a delayed row sets a new ITEM_NAME
                // in the properties.
                item.setItemName(oldItem.getItemPropertyString(SystemDefinedItemProperty.ITEM_NAME));

                items.add(item);
            }
        } catch (SQLException e) {
            log.error("E18195 : Item not found" + e.getMessage());
            // Any SQL failure, not only a missing item, is reported as ItemNotExistException.
            throw new ItemNotExistException(e.getMessage(), itemId);
        } finally {
            try {
                if (oRS != null) oRS.close();
                if (oPreStmtGetItem != null) oPreStmtGetItem.close();
            } catch (SQLException e) {
                log.error("E18175 : Exception in closing oPreStmtGetItem " + e.getMessage(), e);
            }
            dbFactory.freeConnection(oCon);
        }
        return items;
    }

    /*****************************************************************************/
    /******************************  Items End ***********************************/
    /*****************************************************************************/

    public int getNumberOfLinkedLabels(ItemId itemId, ConfigId configId) throws ItemNotExistException {

        Connection con = null;
        try {
            String str = "Select count(PLBARCODE) as CountOfPL from PRICERLABEL,ECLINK where ECLINK.LINITEMIDREF= ?"
                    + " AND ECLINK.LINPLIDREF=PRICERLABEL.PLID AND ECLINK.ECMODEL_ID = "+configId.getId();

            con = DBConnectionManager.getSingleton().getConnection();
            try (PreparedStatement stmt = con.prepareStatement(str)) {
                stmt.setString(1, itemId.getItemId());
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        } catch (SQLException e) {
            log.error("E90042 : Item not found" + e.getMessage());
            throw new ItemNotExistException(e.getMessage(), itemId);
        } finally {
            DBConnectionManager.getSingleton().freeConnection(con);
        }
    }

    /**
     * Retrieves the next time where this item has some pending delayed updates.
     * @param itemId The id of the item to query for in item preload 
     * @return The next update time.
     */
    public String getNextFutureUpdateTime(ValidItemId itemId) {
        String nextUpdateTime = null;
        IConnection oCon  = null;
        IPreparedStatement  oPreStmtGetItemDelayed = null;
        ResultSet  oRS   = null;
        try {
            oCon = dbFactory.createConnection();
            oPreStmtGetItemDelayed = dbFactory.createPreparedStatement
            ("SELECT VALID_FROM FROM ITEM_DELAYED WHERE ITEMID = ? AND VALID_FROM >= ? ORDER BY VALID_FROM", oCon);
            // Queried by the master id, not by the full item id.
            oPreStmtGetItemDelayed.setString(1, itemId.getMasterId());
            oPreStmtGetItemDelayed.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            oRS = oPreStmtGetItemDelayed.executeQuery();
            if(oRS.next()){
                nextUpdateTime = oRS.getString("VALID_FROM");
            }

        } catch (SQLException e) {
            log.error("E18199 : SQL error when trying to read item preload data (non-existing data is not an error and is handled normally): "+e.getMessage(), e);
        } finally {
            try {
                if(oRS != null){
                    oRS.close();
                }
                if(oPreStmtGetItemDelayed != null){
                    oPreStmtGetItemDelayed.close();
                }
            } catch(SQLException sqle){
                log.error("E18248 : Failed to close jdbc resources", sqle);
            }
            dbFactory.freeConnection(oCon);
        }
        return nextUpdateTime;
    }

}
