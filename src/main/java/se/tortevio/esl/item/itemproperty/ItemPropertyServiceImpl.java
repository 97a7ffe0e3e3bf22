/*
 * Keeps an in-memory catalog of item properties, built from the system-defined property enum, the
 * properties_prp table and the comma-separated PRICE_FIELDS system parameter, and keeps the
 * columns of the item and item_delayed tables in step with it. readConfiguration fills the caches
 * and must run before the lookups, since the lists stay null until then. save and the import path
 * run inside one transaction with the session sql_mode cleared, then restore sql_mode and call
 * readConfiguration again so the caches match what was committed. Private helpers take a
 * QueryExecutor: given null they open, commit and close their own; given one, they leave the
 * commit to the caller and rethrow SQL errors.
 */
package se.tortevio.esl.item.itemproperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.exception.ItemPropertyNotSavedException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ItemPropertyResponse;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyExport;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertySourceType;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertyType;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

@Service("ItemPropertyService")
public class ItemPropertyServiceImpl implements ItemPropertyServiceInternal {

    private static final Logger log = LogManager.getLogger(ItemPropertyServiceImpl.class);
    /**
     * populatePropertyLists sorts entries into three lists. Non-system-default properties go here;
     * system-default ones with a source type other than NONE go to systemProperties;
     * system-default ones with source type NONE go to systemNonItemProperties.
     */
    private List<ItemProperty> customProperties = null;
    private List<ItemProperty> systemProperties = null;
    private List<ItemProperty> systemNonItemProperties = null;
    /**
     * Ids of system properties whose source type is LABEL and whose name is also a column of the
     * pricerlabel table, as found by a DESCRIBE query at load time.
     */
    private Set<ItemPropertyId> labelColumnProperties = null;
    /**
     * Used both to read PRICE_FIELDS and to write it back inside the caller's transaction
     * connection.
     */
    private SystemParameterInternal systemParameter;

    /**
     * Only stores the dependency and loads nothing, so lookups stay unusable until
     * readConfiguration has run.
     */
    @Autowired
    public ItemPropertyServiceImpl(SystemParameterInternal systemParameter) throws FileNotFoundException, InitializationException {
        this.systemParameter = systemParameter;
    }

    @Override
    public void readConfiguration() throws InitializationException {
        customProperties = new ArrayList<>();
        systemProperties = new ArrayList<>();
        systemNonItemProperties = new ArrayList<>();
        labelColumnProperties = new HashSet<>();
        List<ItemPropertyId> prps = getAllPropertiesPrps();
        Set<String> priceFields = new HashSet<>(getSPPriceFields());

        // Required enum entries are seeded first. A properties_prp row with the same name, added
        // in the next loop, then replaces the seeded entry in place through populatePropertyLists.
        for (SystemDefinedItemProperty sdProp : SystemDefinedItemProperty.values()) {
            if (sdProp.isRequired())
                populatePropertyLists(ItemProperty.getItemProperty(sdProp, priceFields.contains(sdProp.getName())));
        }

        // A STRING row named in the price fields is promoted to PRICE. For example, with
        // PRICE_FIELDS "Price1,Price2", a row Price1 of type STRING is cached as PRICE.
        for (ItemPropertyId prp : prps) {
            if (priceFields.contains(prp.getName()) && prp.getType() == ItemPropertyType.STRING)
                prp.setType(ItemPropertyType.PRICE);
            // getSDItemPropEnum links the row to its enum entry by a case-insensitive name match
            // and gives null for a name with no enum entry.
            populatePropertyLists(new ItemProperty(prp, this.getSDItemPropEnum(prp.getName())));
        }

        //populating labelColumnProperties
        for (ItemProperty sP : systemProperties) {
            // Each LABEL-sourced system property costs one DESCRIBE query against pricerlabel, and
            // a failed query leaves that property out of the set.
            if (sP.getId().getSourceType() == ItemPropertySourceType.LABEL && isColumnInTable(sP.getName(), "pricerlabel") && !labelColumnProperties.contains(sP.getId()))
                labelColumnProperties.add(sP.getId());
        }
    }

    /**
     * Linear case-insensitive scan over the enum values that returns the first match, or null when
     * none matches.
     */
    private SystemDefinedItemProperty getSDItemPropEnum(String name) {
        for (SystemDefinedItemProperty sdIP : SystemDefinedItemProperty.values()) {
            if (name.equalsIgnoreCase(sdIP.getName()))
                return sdIP;
        }
        return null;
    }

    /**
     * Replaces old empty one of same name if exists else just adds it to the lists
     *
     * @param prop to put in correct list
     */
    private void populatePropertyLists(ItemProperty prop) {
        // getProperty(String) matches names case-insensitively and searches the custom, system and
        // non-item lists in that order, so the first hit decides which list is updated.
        ItemProperty currentProp = getProperty(prop.getName());
        if (currentProp != null) { // if we have a property of same name in the lists
            // For a replacement, the existing entry's system-default flag picks the list and the
            // new entry takes the old one's position. For a new entry, the entry's own flag
            // decides.
            if (currentProp.isSystemDefault() && prop.getId().getSourceType().equals(ItemPropertySourceType.NONE))
                systemNonItemProperties.set(systemNonItemProperties.indexOf(currentProp), prop);
            else if (currentProp.isSystemDefault()) {
                // A size below 1, such as 0 from an unset column, is replaced by the enum's
                // default size before the entry is stored.
                if (prop.getId().getSize() < 1)
                    prop.getId().setSize(this.getSDItemPropEnum(prop.getId().getName()).getDefaultSize());
                systemProperties.set(systemProperties.indexOf(currentProp), prop);
            } else
                customProperties.set(customProperties.indexOf(currentProp), prop);
        } else {
            if (prop.isSystemDefault() && prop.getId().getSourceType().equals(ItemPropertySourceType.NONE))
                systemNonItemProperties.add(prop);
            else if (prop.isSystemDefault()) {
                if (prop.getId().getSize() < 1)
                    prop.getId().setSize(this.getSDItemPropEnum(prop.getId().getName()).getDefaultSize());
                systemProperties.add(prop);
            } else
                customProperties.add(prop);
        }
    }

    /**
     * checks description table for column of columnName
     *
     * @param columnName the name of the column to check for
     * @return true if column in db else false
     */
    private boolean isColumnInTable(String columnName, String tableName) {
        // DESCRIBE returns one row per column with the column name in the first field, and the
        // match ignores case.
        try (QueryExecutor qe = new QueryExecutor();) {
            ResultSet rs = qe.executeQuery("DESCRIBE " + tableName + ";");
            while (rs.next()) {
                if (rs.getString(1).equalsIgnoreCase(columnName))
                    return true;
            }
        } catch (SQLException e) {
            // A failed query is logged and reported as false. updateOrAddItemColumn would then
            // choose ADD COLUMN for that table.
            log.error("E18335 : failed to retreive description table: " + tableName, e);
        }
        return false;
    }

    @Override
    public List<ItemProperty> getProperties() {
        // Entries come back in the order non-item, system, custom. The null checks let this run
        // before readConfiguration and return an empty list then.
        List<ItemProperty> props = new ArrayList<>();
        if (systemNonItemProperties != null)
            props.addAll(systemNonItemProperties);
        if (systemProperties != null)
            props.addAll(systemProperties);
        if (customProperties != null)
            props.addAll(customProperties);
        return props;
    }

    @Override
    public List<ItemProperty> getProperties(ItemPropertySourceType srcType) {
        List<ItemProperty> props = new ArrayList<>();
        // A null srcType returns all three lists. A given srcType searches only the system and
        // custom lists, so non-item entries never match it, even for NONE.
        if (srcType == null) {
            props.addAll(systemNonItemProperties);
            props.addAll(systemProperties);
            props.addAll(customProperties);
        } else {
            for (ItemProperty prop : systemProperties)
                if (prop.getId().getSourceType().equals(srcType))
                    props.add(prop);
            for (ItemProperty prop : customProperties)
                if (prop.getId().getSourceType().equals(srcType))
                    props.add(prop);
        }
        return props;
    }

    @Override
    public ItemProperty getProperty(int number) {
        // Custom entries are searched first, so a custom property sharing a number with a system
        // one is the one returned.
        for (ItemProperty prop : customProperties) {
            if (prop.getNumber() == number)
                return prop;
        }
        for (ItemProperty prop : systemProperties) {
            if (prop.getNumber() == number)
                return prop;
        }
        for (ItemProperty prop : systemNonItemProperties) {
            if (prop.getNumber() == number)
                return prop;
        }
        return null;
    }

    @Override
    public ItemProperty getProperty(String name) {
        // Case-insensitive and custom-first, the same order populatePropertyLists relies on to
        // find replacement targets.
        for (ItemProperty prop : customProperties) {
            if (prop.getName().equalsIgnoreCase(name))
                return prop;
        }
        for (ItemProperty prop : systemProperties) {
            if (prop.getName().equalsIgnoreCase(name))
                return prop;
        }
        for (ItemProperty prop : systemNonItemProperties) {
            if (prop.getName().equalsIgnoreCase(name))
                return prop;
        }
        return null;
    }

    @Override
    public ItemProperty getProperty(SystemDefinedItemProperty sdIP) {
        // Compares the enum name case-sensitively and never looks in the custom list.
        for (ItemProperty prop : systemProperties) {
            if (prop.getId().getName().equals(sdIP.getName()))
                return prop;
        }
        for (ItemProperty prop : systemNonItemProperties) {
            if (prop.getId().getName().equals(sdIP.getName()))
                return prop;
        }
        return null;
    }

    // manipulation methods
    private void getItemColumnAddAlterSql(ItemPropertyId id, String table, QueryExecutor qe) throws SQLException {
        // Datetime properties get a nullable datetime column and all others a nullable VARCHAR of
        // the id's size. For example, size 40 gives "ADD COLUMN `Name` VARCHAR(40) NULL;".
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE `").append(table).append("` ADD COLUMN `").append(id.getName()).append("` ");
        if (id.isDateTime()) {
            sql.append("datetime NULL;");
        } else
            sql.append("VARCHAR(" + id.getSize() + ") NULL;");

        try {
            qe.executeUpdate(sql.toString());
        } catch (SQLException e) {
            log.error("E18321 : Failed to update:  " + sql.toString() + ": " + e.getMessage(), e);
            // The error is logged and then rethrown so that the caller's transaction handling sees
            // it.
            throw e;
        }
    }

    private void getItemColumnUpdateAlterSql(ItemPropertyId id, String table, QueryExecutor qe) throws SQLException {
        StringBuilder sql = new StringBuilder();
        // Same column definition as the ADD variant, but MODIFY resizes or retypes a column that
        // already exists.
        sql.append("ALTER TABLE `").append(table).append("` MODIFY `").append(id.getName()).append("` ");

        if (id.isDateTime()) {
            sql.append("datetime NULL;");
        } else
            sql.append("VARCHAR(" + id.getSize() + ") NULL;");

        try {
            qe.executeUpdate(sql.toString());
        } catch (SQLException e) {
            log.error("E18325 : Failed to alter table " + table + ": " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Refusals come in this order: the property is in use by the ESL configuration, it is a system
     * default, or the custom entry with its number has a different name. Each refusal returns a
     * response without touching the database. With a null qe the drops run at once in an own
     * transaction. Otherwise they are queued in statements for the caller to batch.
     */
    private ItemPropertyResponse removeCustomProperty(ItemProperty prop, QueryExecutor qe, List<String> statements) throws SQLException {
        ESLConfigurationServiceInternal eslConfigService = PricerApplicationContextHolder
                .getBean(ESLConfigurationServiceInternal.class);
        if (eslConfigService.supportsProperty(prop.getId())) {
            log.info("L65342 : trying to delete item property: " + prop.getName() + " which is in use in ESL configuration");
            return ItemPropertyResponse.ERROR_TRYING_TO_REMOVE_ITEM_PROPERTY_IN_USE;
        }

        boolean abortTransactionOnFail = qe == null;

        if (prop.isSystemDefault())
            return ItemPropertyResponse.ILLEGAL_TO_REMOVE_SYSTEM_DEFAULT_PROPERTY;

        // Only the first custom entry with the same number is checked. If no entry has that
        // number, removal goes ahead.
        for (ItemProperty propToRemove : this.customProperties) {
            if (propToRemove.getNumber() == prop.getNumber()) {
                if (!propToRemove.getName().equals(prop.getName()))
                    return ItemPropertyResponse.PROPERTY_NOT_FOUND;
                break;
            }
        }

        // The cache entry is dropped before the database work. If that work then fails, the cache
        // differs from the database until readConfiguration runs again, which save always does.
        this.customProperties.remove(prop);

        try {
            String s = "ALTER TABLE `item` DROP COLUMN `" + prop.getName() + "`";

            if (abortTransactionOnFail) {
                qe = new QueryExecutor(true);
                qe.executeUpdate(s);
                // The item_delayed statement is derived by swapping the first table name. For
                // example, "ALTER TABLE `item` DROP COLUMN `Foo`" becomes "ALTER TABLE
                // `item_delayed` DROP COLUMN `Foo`".
                qe.executeUpdate(s.replaceFirst("`item`", "`item_delayed`"));
            } else {
                statements.add(s);
                statements.add(s.replaceFirst("`item`", "`item_delayed`"));
            }

            // The name is taken out of the comma list and the list is written back through the
            // same connection. For example, "A,B,C" without B becomes "A,C".
            if (prop.isPriceField()) {
                List<String> priceFields = new ArrayList<>(getSPPriceFields());
                priceFields.remove(prop.getName());

                String newValue = StringUtils.join(priceFields, ',');
                this.systemParameter.setSystemParameter(SystemParameters.PRICE_FIELDS, newValue, qe.getConnection());
            }

            // The properties_prp row is deleted immediately even in queued mode, while the column
            // drops wait for the caller's executeBatch.
            removeItemPropertyId(prop.getId(), qe);
            if (abortTransactionOnFail)
                qe.commit_transaction();

        } catch (SQLException e) {
            log.error("E18278 : update of database went wrong!" + e.getMessage(), e);
            // An own transaction is rolled back and INTERNAL_ERROR is returned. In caller-owned
            // mode the exception is rethrown so that the caller can roll back.
            if (abortTransactionOnFail && qe != null) {
                qe.rollback();
                return ItemPropertyResponse.INTERNAL_ERROR;
            } else
                throw e;
        } finally {
            if (abortTransactionOnFail)
                qe.close();
        }
        return ItemPropertyResponse.REMOVED_SUCCESSULLY;
    }

    /**
     * Picks MODIFY or ADD depending on whether DESCRIBE lists the column in that table.
     */
    private void updateOrAddItemColumn(ItemPropertyId id, String table, QueryExecutor qe) throws SQLException {
        if (this.isColumnInTable(id.getName(), table))
            getItemColumnUpdateAlterSql(id, table, qe);
        else
            getItemColumnAddAlterSql(id, table, qe);
    }

    /**
     * Handles updates and additions alike: a property with no cached entry of the same name is
     * treated as new. Each property changes table columns, the cache and properties_prp in that
     * order, and the price-fields parameter is rewritten once after the loop.
     */
    private ItemPropertyResponse updateProperties(List<ItemProperty> props, QueryExecutor qe) throws SQLException {
        boolean abortTransactionOnFail = qe == null;
        if (abortTransactionOnFail)
            qe = new QueryExecutor(true);

        try {
            for (ItemProperty prop : props) {
                ItemProperty oldProp = getProperty(prop.getName());
                // Columns are touched only for a new property or a changed size, and item and
                // item_delayed always get the same definition.
                if (oldProp == null || prop.getId().getSize() != oldProp.getId().getSize()) {
                    updateOrAddItemColumn(prop.getId(), "item", qe);
                    updateOrAddItemColumn(prop.getId(), "item_delayed", qe);
                }
                // The new object takes the old one's position in its list. A system entry goes to
                // the non-item or system list depending on the new source type.
                if (oldProp != null && oldProp.isSystemDefault()) { // remove/replace old system property
                    if (prop.getId().getSourceType().equals(ItemPropertySourceType.NONE))
                        systemNonItemProperties.set(systemNonItemProperties.indexOf(oldProp), prop);
                    else
                        systemProperties.set(systemProperties.indexOf(oldProp), prop);
                } else if (oldProp != null) {
                    customProperties.set(customProperties.indexOf(oldProp), prop);
                } else
                    customProperties.add(prop);

                // A system default changed back to exactly its enum number, size and history
                // length loses its properties_prp row. The next readConfiguration then rebuilds it
                // from the enum.
                if (oldProp != null && oldProp.isSystemDefault() && prop.getNumber() == oldProp.getSystemDefinition().getDefaultNumber()
                        && prop.getSize() == oldProp.getSystemDefinition().getDefaultSize()
                        && prop.getHistoryLength() == oldProp.getSystemDefinition().getDefaultHistoryLength()) {

                    // Remove ID if possible
                    removeItemPropertyId(oldProp.getId(), qe);

                } else {

                    // Try to update the ID.
                    boolean idUpdated = oldProp != null ? updateItemPropertyId(oldProp.getId(), prop.getId(), qe) == 1 : false;

                    // If ID could not be updated. Add a new entry.
                    if (!idUpdated) {
                        // When the update hits no row, or there was no old entry, a row is
                        // inserted. Its auto-increment key is put into a copy of the id, and the
                        // prop is already the cached object, so the cache gets the key too.
                        int idNumber = addItemPropertyId(prop.getId(), qe);
                        prop.setId(prop.getId().getCopyWithId(idNumber));
                    }
                }
            }

            // Runs after every property has been handled, so the price flags of all props are
            // applied to the parameter in one write.
            updatePriceFieldsSystemParameter(props, qe);

            if (abortTransactionOnFail)
                qe.commit_transaction();
        } catch (SQLException e) {
            log.error("E18308 : Failed to update Item configuration! " + e.getMessage(), e);
            if (abortTransactionOnFail && qe != null) {
                qe.rollback();
                return ItemPropertyResponse.INTERNAL_ERROR;
            } else
                throw e;
        } finally {
            if (abortTransactionOnFail)
                qe.close();
        }
        return ItemPropertyResponse.UPDATED_SUCCESSFULLY;
    }

    /**
     * returns list of fields used as price fields
     *
     * @return List<String> with column names
     */
    private List<String> getSPPriceFields() {
        // StringUtils.split drops empty tokens, so "A,,B" yields A and B. Arrays.asList gives a
        // fixed-size list, so callers that change it copy it into an ArrayList first.
        return Arrays.asList(org.apache.commons.lang.StringUtils.split(this.systemParameter.getString(SystemParameters.PRICE_FIELDS), ','));
    }

    @Override
    public void exportToFile(File dumpToFile) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(dumpToFile);
            exportToOutputStream(fout);
        } catch (FileNotFoundException e) {
            log.error("E18288 : FileNotFoundException while opening stream for file! " + e.getMessage(), e);
        } finally {
            try {
                if (fout != null)
                    fout.close();
            } catch (IOException e) {
                log.error("E18295 : IOException while closing stream!" + e.getMessage(), e);
            }
        }
    }

    @Override
    public void exportToOutputStream(OutputStream outStream) {
        ObjectOutputStream oout = null;
        try {
            oout = new ObjectOutputStream(outStream);
            oout.writeObject(new ItemPropertyExport(getItemPropertiesNonStd()));
        } catch (IOException e) {
            log.error("E18287 : IOException while writing ItemPropertyDump!" + e.getMessage(), e);
        } finally {
            try {
                if (oout != null)
                    oout.close();
            } catch (IOException e) {
                log.error("E18294 : IOException while closing stream! " + e.getMessage(), e);
            }
        }
    }

    /**
     * Opens the file, hands it to importInputStream and closes it whatever the outcome.
     */
    public void importFromFile(File dumpToRead) {
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(dumpToRead);
            importInputStream(fIn);
        } catch (FileNotFoundException e) {
            log.error("E18292 : Got FileNotFoundException opening input stream!" + e.getMessage(), e);
        } finally {
            try {
                if (fIn != null)
                    fIn.close();
            } catch (IOException e) {
                log.error("E18293 : Got IOException closing input stream!" + e.getMessage(), e);
            }
        }
    }

    @Override
    public void importFromInputStream(InputStream inStream) {
        try {
            importInputStream(inStream);
        } catch (Exception e) {
            log.error("E18323 : Got IOException importing from input stream!" + e.getMessage(), e);
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
                log.error("E18324 : Got IOException closing input stream!" + e.getMessage(), e);
            }
        }
    }

    /**
     * Works in three phases: deserialize the export, write it to the database in one transaction,
     * then reload the caches. A failure in a phase returns early, so the phases after it do not
     * run.
     */
    private void importInputStream(InputStream iStream) {
        ItemPropertyExport iPDumper = null;
        ObjectInputStream oin = null;
        try {
            // Only this program's own classes and those of java.lang and java.util are read.
            oin = new ObjectInputStream(iStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The pattern allows only classes directly inside java.lang or java.util. For
                    // example, java.util.ArrayList passes, but
                    // java.util.concurrent.ConcurrentHashMap fails because [^.]+ allows no further
                    // dot.
                    if (!desc.getName().startsWith("se.tortevio.") && !desc.getName().matches("java\\.(lang|util)\\.[^.]+")) {
                        throw new InvalidClassException(desc.getName(), "not allowed in an item property dump");
                    }
                    return super.resolveClass(desc);
                }
            };
            iPDumper = (ItemPropertyExport) oin.readObject();
        } catch (IOException e) {
            log.error("E18282 : IOException while reading ItemPropertyDump!", e);
            // A read failure returns before any database connection is opened.
            return;
        } catch (ClassNotFoundException e) {
            log.error("E18283 : ClassNotFoundException while reading ItemPropertyDump" + e.getMessage(), e);
            return;
        } finally {
            try {
                if (oin != null)
                    oin.close();
            } catch (IOException e) {
                log.error("E18291 : Got IOException on closing input streams!" + e.getMessage(), e);
            }
        }

        QueryExecutor qe = null;
        String sqlMode = "";
        try {
            qe = new QueryExecutor(true);
            // The current session sql_mode is saved so that the finally block can put it back
            // after it has been cleared for the import.
            sqlMode = qe.executeStringQuery("SELECT @@SESSION.sql_mode;");
            qe.executeUpdate("SET sql_mode = '';");
            addOrUpdateProperties(iPDumper.getItemProperties(), qe);
            qe.commit_transaction();

        } catch (SQLException e) {
            log.error("E18327 : Error saving updating ItemProperties. " + e.getMessage(), e);
            // After a rollback the method returns from here, so the reload below runs only after a
            // successful commit.
            qe.rollback();
            return;
        } finally {
            if (qe != null) {
                try {
                    qe.executeUpdate("SET sql_mode='" + sqlMode + "';");
                } catch (SQLException e) {
                    log.error("E18320 : Failed to reset sql_mode!" + e.getMessage(), e);
                }
                qe.close();
            }
        }

        try {
            // Rebuilds the caches from the committed rows, including the keys of any newly
            // inserted properties_prp entries.
            readConfiguration();
        } catch (InitializationException e) {
            log.error("E18302 : Failed to read newly written configuration! " + e.getMessage(), e);
        }
    }

    @Override
    public ItemPropertyResponse save(List<ItemProperty> addedProperties, List<ItemProperty> updatedProperties, List<ItemProperty> removedProperties)
            throws ItemPropertyNotSavedException {
        // With every list null or empty, success is returned without opening a connection or
        // reloading.
        if ((addedProperties == null || addedProperties.size() <= 0) && (updatedProperties == null || updatedProperties.size() <= 0)
                && (removedProperties == null || removedProperties.size() <= 0))
            return ItemPropertyResponse.UPDATED_SUCCESSFULLY;

        // Added properties are checked as new, then appended to updatedProperties, which
        // updateProperties treats as additions because no cached entry has their name. The
        // caller's list is extended in place.
        if (addedProperties != null && addedProperties.size() > 0) {
            for (ItemProperty prop : addedProperties)
                checksIfNameOrPfiIdIsUsed(prop, true);

            updatedProperties = updatedProperties == null ? new ArrayList<>() : updatedProperties;
            updatedProperties.addAll(addedProperties);
        }

        // Encloses all transactions with setting SQL-mode and commits at the end.
        QueryExecutor qe = null;

        String sqlMode = "";

        try {
            qe = new QueryExecutor(true);
            sqlMode = qe.executeStringQuery("SELECT @@SESSION.sql_mode;");
            qe.executeUpdate("SET sql_mode = '';");

            ItemPropertyResponse res = ItemPropertyResponse.UPDATED_SUCCESSFULLY;

            if (removedProperties != null && removedProperties.size() > 0) {
                List<String> statements = new LinkedList<>();

                // REMOVED_SUCCESSULLY is mapped to UPDATED_SUCCESSFULLY so that the later checks
                // use one value. Any other result, such as a refusal, stops the loop and skips the
                // update step.
                for (ItemProperty prop : removedProperties) {
                    res = removeCustomProperty(prop, qe, statements);
                    if (res == ItemPropertyResponse.REMOVED_SUCCESSULLY)
                        res = ItemPropertyResponse.UPDATED_SUCCESSFULLY;
                    else if (res == ItemPropertyResponse.UPDATED_SUCCESSFULLY)
                        continue;
                    else
                        break;
                }

                // The queued DROP COLUMN statements run as one batch only if every removal was
                // accepted.
                if (res == ItemPropertyResponse.UPDATED_SUCCESSFULLY && !statements.isEmpty())
                    qe.executeBatch(statements);
            }

            if (res == ItemPropertyResponse.UPDATED_SUCCESSFULLY && updatedProperties != null && updatedProperties.size() > 0) {
                // Checked as existing properties: a number already used by a differently named
                // system property is rejected.
                for (ItemProperty prop : updatedProperties)
                    checksIfNameOrPfiIdIsUsed(prop, false);
                res = updateProperties(updatedProperties, qe);
            }

            if (res == ItemPropertyResponse.UPDATED_SUCCESSFULLY) { //if updated successfully
                qe.commit_transaction(); //committing transaction
            } else {
                qe.rollback();
            }

            return res;
        } catch (SQLException e) {
            log.error("E18313 : Error saving updating ItemProperties. " + e.getMessage(), e);
            // Covers SQL errors from the removals, the batch and updateProperties, which all share
            // this executor.
            qe.rollback();
            return ItemPropertyResponse.INTERNAL_ERROR;
        } finally {
            if (qe != null) {
                try {
                    qe.executeUpdate("SET sql_mode='" + sqlMode + "';");
                } catch (SQLException e) {
                    log.error("E18328 : Failed to reset sql_mode!" + e.getMessage(), e);
                }
                qe.close();
            }
            // The finally block always restores sql_mode and reloads the caches, whether the save
            // committed, rolled back or failed. A failed reload replaces whatever result was about
            // to be returned with INTERNAL_ERROR.
            try {
                readConfiguration();
            } catch (InitializationException e) {
                log.error("E18303 : Failed to read newly written configuration! " + e.getMessage(), e);
                return ItemPropertyResponse.INTERNAL_ERROR;
            }

        }
    }

    @Override
    public boolean isLabelColumnProperty(ItemPropertyId id) {
        // The check depends on ItemPropertyId equality and on readConfiguration having filled the
        // set.
        return labelColumnProperties.contains(id);
    }

    // method to add, update and remove propertyIds in database
    private int addItemPropertyId(ItemPropertyId id, QueryExecutor qe) throws SQLException {
        // Inserts a full properties_prp row with the text fields passed through escapeSqlText, and
        // returns the auto-increment key that updateProperties puts into the cached id.
        return qe.executeInsertAutoinc("INSERT INTO properties_prp SET " + "number=" + id.getNumber() + ", " + "name='" + escapeSqlText(id.getName()) + "', " + "sourceType="
                + id.getSourceType().getValue() + ", " + "visible=" + id.getVisible() + ", " + "size=" + id.getSize() + "," + "type=" + id.getType().getValue() + ", "
                + "readable_name='" + escapeSqlText(id.getReadableName()) + "', " + "description='" + escapeSqlText(id.getDescription()) + "', " + "history_length='" + id.getHistoryLength() + "';");
    }

    private static String escapeSqlText(String text) {
        // Doubles backslashes and single quotes so that the text stays inside its quoted literal.
        // For example, it's becomes it''s and a\b becomes a\\b.
        return text == null ? null : text.replace("\\", "\\\\").replace("'", "''");
    }

    private int updateItemPropertyId(ItemPropertyId oldId, ItemPropertyId newId, QueryExecutor qe) throws SQLException {
        // The row is matched by the old id's database key, and the affected-row count is returned.
        // updateProperties treats a count of 1 as success and otherwise inserts a new row.
        return qe.executeUpdate("UPDATE properties_prp SET " + "number=" + newId.getNumber() + ", " + "name='" + escapeSqlText(newId.getName()) + "', " + "sourceType="
                + newId.getSourceType().getValue() + ", " + "visible=" + newId.getVisible() + ", " + "size=" + newId.getSize() + "," + "type=" + newId.getType().getValue() + ", "
                + "readable_name='" + escapeSqlText(newId.getReadableName()) + "', " + "description='" + escapeSqlText(newId.getDescription()) + "', " + "history_length='" + newId.getHistoryLength()
                + "' WHERE id=" + oldId.getId() + ";");
    }

    /**
     * Same null-executor pattern as the other helpers: an own executor commits and swallows errors
     * after rollback, while a caller's executor gets the error rethrown.
     */
    private void removeItemPropertyId(ItemPropertyId id, QueryExecutor qe) throws SQLException {
        boolean abortTransactionOnFail = qe == null;
        if (abortTransactionOnFail)
            qe = new QueryExecutor();
        try {
            qe.executeUpdate("DELETE FROM properties_prp WHERE id=" + id.getId() + ";");
            if (abortTransactionOnFail)
                qe.commit_transaction();
        } catch (SQLException e) {
            log.error("E18356 : Failed to remove ItemProperyId! " + e.getMessage(), e);
            if (abortTransactionOnFail && qe != null) {
                qe.rollback();
            } else
                throw e;
        } finally {
            if (abortTransactionOnFail && qe != null)
                qe.close();

        }
    }

    /**
     * The columns are read by position 1 to 10, so the mapping depends on the table's column
     * order, which matches the field order used by the INSERT.
     */
    private List<ItemPropertyId> getAllPropertiesPrps() throws InitializationException {
        try (QueryExecutor qe = new QueryExecutor();) {
            List<ItemPropertyId> propIds = new ArrayList<>();
            ResultSet rs = qe.executeQuery("SELECT * FROM properties_prp WHERE 1;");
            while (rs.next()) {
                propIds.add(new ItemPropertyId(rs.getInt(1), rs.getInt(2), rs.getString(3), ItemPropertySourceType.getFromValue(rs.getInt(4)), rs.getInt(5), rs.getInt(6),
                        ItemPropertyType.getFromValue(rs.getInt(7)), rs.getString(8), rs.getString(9), rs.getInt(10)));
            }
            return propIds;
        } catch (SQLException e) {
            log.error("E18354 : Failed to read ItemPropertyId's! " + e.getMessage(), e);
            // Wrapped so that readConfiguration fails as a whole instead of running with an
            // incomplete catalog.
            throw new InitializationException("Failed to read ItemPropertyId's! " + e.getMessage(), e);
        }
    }

    /**
     * Imported properties are matched to cached ones by exact, case-sensitive name. A match gets
     * the existing database key, while an unmatched one gets an id without a key, which later
     * sends it down the insert path of updateProperties.
     */
    private void addOrUpdateProperties(List<ItemProperty> props, QueryExecutor qe) throws SQLException {
        List<ItemProperty> oldProps = getProperties();
        Map<String, ItemProperty> oldPropMap = new HashMap<>();
        for (ItemProperty oldProp : oldProps)
            oldPropMap.put(oldProp.getName(), oldProp);

        for (ItemProperty prop : props) {
            ItemProperty oldProp = oldPropMap.get(prop.getName());
            if (oldProp != null) {
                ItemPropertyId id = prop.getId();
                prop.setId(new ItemPropertyId(oldProp.getId().getId(), id.getNumber(), id.getName(), id.getSourceType(), id.getVisible(), id.getSize(), id.getType(),
                        id.getReadableName(), id.getDescription(), id.getHistoryLength()));
            } else {
                ItemPropertyId id = prop.getId();
                prop.setId(new ItemPropertyId(id.getNumber(), id.getName(), id.getSourceType(), id.getVisible(), id.getSize(), id.getType(), id.getReadableName(),
                        id.getDescription(), id.getHistoryLength()));
            }
        }
        // With a caller's executor, updateProperties either rethrows or reports success, so the
        // ignored response carries no failure.
        updateProperties(props, qe);
    }

    /**
     * Collects only properties that have a properties_prp row, which are custom ones and system
     * ones changed from their enum defaults, each taken from the cache by name.
     */
    private List<ItemProperty> getItemPropertiesNonStd() {
        List<ItemProperty> nonStds = new ArrayList<>();
        List<String> nonStdsNames = null;

        QueryExecutor qe = new QueryExecutor();

        try {
            nonStdsNames = qe.executeStringListQuery("SELECT NAME FROM properties_prp WHERE 1;");
        } catch (SQLException e) {
            log.error("E80106 : Failed to get names from properties_prp", e);
        } finally {
            qe.close();
        }

        for(String name : nonStdsNames){
            nonStds.add(getProperty(name));
        }

        return nonStds;
    }

    /**
     * Names flagged as price fields are added if missing, and unflagged names are removed if
     * present. Other names stay as they are. For example, "A,B" with C flagged and B unflagged
     * becomes "A,C".
     */
    private void updatePriceFieldsSystemParameter(List<ItemProperty> props, QueryExecutor qe) throws SQLException {
        List<String> prices = new ArrayList<>(getSPPriceFields());

        for (ItemProperty prop : props) {
            if (prop.isPriceField() && !prices.contains(prop.getName()))
                prices.add(prop.getName());

            if (!prop.isPriceField() && prices.contains(prop.getName()))
                prices.remove(prop.getName());
        }

        String newValue = StringUtils.join(prices, ',');
        this.systemParameter.setSystemParameter(SystemParameters.PRICE_FIELDS, newValue, qe.getConnection());
    }

    @Override
    public Map<String, String> filterLinkProperties(List<PropertyValue> properties) {
        return properties.stream().filter(p -> linkPropertyFilter(p)).collect(Collectors.toMap(p -> p.getId().getName(), PropertyValue::getValue));
    }

    private boolean linkPropertyFilter(PropertyValue pv) {
        // Properties without a system definition never pass this filter.
        SystemDefinedItemProperty sp = getProperty(pv.getId().getName()).getSystemDefinition();

        if (sp != null && sp.getSourceType() == ItemPropertySourceType.LINK)
            return true;

        return false;
    }

    @Override
    public Map<String, String> filterEslProperties(List<PropertyValue> properties) {
        // Same shape as filterLinkProperties, but keeps values whose system definition has source
        // type LABEL.
        return properties.stream().filter(p -> eslPropertyFilter(p)).collect(Collectors.toMap(p -> p.getId().getName(), PropertyValue::getValue));
    }

    private boolean eslPropertyFilter(PropertyValue pv) {
        SystemDefinedItemProperty sp = getProperty(pv.getId().getName()).getSystemDefinition();

        if (sp != null && sp.getSourceType() == ItemPropertySourceType.LABEL)
            return true;

        return false;
    }

    @Override
    public boolean validatePositionProperties(List<PropertyValue> properties) {
        Map<String, String> eslProperties = filterEslProperties(properties);
        for (String name : eslProperties.keySet()) {
            ItemProperty itemProperty = getProperty(name);
            if (itemProperty.isPosition()) {
                if (ConversionUtil.convertPosition(eslProperties.get(name)) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void checksIfNameOrPfiIdIsUsed(ItemProperty prop, boolean isNew) throws ItemPropertyNotSavedException {
        // Only the system and non-item lists are compared, so clashes with custom properties are
        // not detected here.
        List<ItemProperty> lists = (List<ItemProperty>) ListUtils.union(systemNonItemProperties, systemProperties);

        for (ItemProperty p : lists) {
            // A new property is rejected for a name equal to a system one, compared
            // case-sensitively, or for a number a system one already uses. An update is rejected
            // only when its number belongs to a differently named system property, so a system
            // property can be updated under its own number. The exception carries a message key.
            if (isNew && prop.getName().equals(p.getName()))
                throw new ItemPropertyNotSavedException("itemprop.save.failed.namealreadyexists");
            else if (prop.getNumber() == p.getNumber() && (isNew || !prop.getName().equals(p.getName())))
                throw new ItemPropertyNotSavedException("itemprop.save.failed.pfiidalreadyexists");
        }
    }
}
