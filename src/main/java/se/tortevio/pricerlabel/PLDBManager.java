/*
 * Reads and writes electronic shelf label data in a relational database: label rows, their stored
 * properties, item links (ECLINK) and link properties, unlinked-label records, loaded views, and
 * daily history and status tables. Most methods build SQL and run it in one of three ways: an
 * IDBFactory connection released through closeResources, a QueryExecutor that is either supplied
 * by the caller (who then owns the connection and transaction) or created and closed locally, or a
 * raw JDBC connection from DBConnectionManager. Link reads assemble MultiLink objects per barcode
 * by merging one row per link order, with each link's properties loaded by link id. Link inserts
 * and deletes queue background jobs that add to today's ESLHISTORY counters when the price change
 * statistic switch is on.
 */
package se.tortevio.pricerlabel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.concurrent.BackgroundJob;
import se.tortevio.basesupport.concurrent.BackgroundJobDispatcherImpl;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.report.EslHistory;
import se.tortevio.basesupport.pojo.report.EslStatusHistory;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.IStatement;
import se.tortevio.dbaccess.NoDataFoundFoundException;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.timeline.model.PricerLabelTimelineStats;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.EslFirmwareVersion;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.jpa.entity.LinkEntity;
import se.tortevio.jpa.entity.PricerLabelEntity;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.service.LinkPropertyService;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.pricerlabel.service.PricerLabelRequiresVerificationPingService;
import se.tortevio.r3_3.remote.IRKey;
import se.tortevio.serverapi.ec.ConfigId;

@Component("PLDBManager")
public class PLDBManager {
    private static final Logger log = LogManager.getLogger(PLDBManager.class);

    protected final IDBFactory dbFactory;
    private final ItemPropertyServiceInternal itemPropertyService;
    protected final DeviceCapabilityReaderInternal deviceCapabilityReader;
    private final LinkPropertyService linkPropertyService;


    /**
     * Used only to parse POSITION property values as JSON in saveLabel and replaceLabelProperties.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();    
    private final SystemParameterInternal systemParameters;
    private final PricerLabelDao pricerLabelDao;
    private final PLRoamInfoRepository roamInfoRepository;
    private final PricerLabelRequiresVerificationPingService verificationPingService;
    /**
     * Not final, unlike the other injected collaborators; processAllLinks reads the full model
     * configuration from it to choose which links to export and to name their models.
     */
    protected ESLConfigurationService eslConfigurationService;
    protected final PricerLabelTimelineService timelineService;
    protected final PricerLabelPersistentPropertiesService persistentPropertiesService;

    /**
     * Spring injects every collaborator here. Code outside Spring reaches the same bean through
     * getInstance, which looks it up by the component name "PLDBManager".
     */
    @Autowired()
    protected PLDBManager(ItemPropertyServiceInternal itemPropertyService,
                          DeviceCapabilityReaderInternal deviceCapabilityReader,
                          LinkPropertyService linkPropertyService,
                          IDBFactory dbFactory,
                          SystemParameterInternal systemParameters,
                          PricerLabelDao pricerLabelDao,
                          PLRoamInfoRepository roamInfoRepository,
                          PricerLabelRequiresVerificationPingService verificationPingService,
                          ESLConfigurationService eslConfigurationService,
                          PricerLabelTimelineService timelineService,
                          PricerLabelPersistentPropertiesService persistentPropertiesService) {
        this.dbFactory = dbFactory;
        this.itemPropertyService = itemPropertyService;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.linkPropertyService = linkPropertyService;
        this.systemParameters = systemParameters;
        this.pricerLabelDao = pricerLabelDao;
        this.roamInfoRepository = roamInfoRepository;
        this.verificationPingService = verificationPingService;
        this.eslConfigurationService = eslConfigurationService;
        this.timelineService = timelineService;
        this.persistentPropertiesService = persistentPropertiesService;
    }

    /**
     * Saves a PriceLabel
     *
     * @param conn
     * @param barcode
     *            Barcode to the PriceLabel to save.
     * @param eslState
     *            The state of the PriceLabel
     * @throws SQLException
     */
    public void saveLabel(IConnection conn, ValidESLBarcode barcode, byte eslState, List<PropertyValue> eslProperties)
            throws SQLException {
        // The label id and type id are both taken from the parsed barcode, so the inserted PLID
        // and PLTYPEIDREF always match the barcode text stored in the same row.
        long plId = barcode.getPLId();
        try (IPreparedStatement pstmt = dbFactory
                .createPreparedStatement(
                            "INSERT INTO pricerlabel (plId,plbarcode,plstate,pltypeidref) VALUES(?,?,?,?)", conn)) {
            pstmt.setLong(1, plId);
            pstmt.setString(2, barcode.getBarcode());
            pstmt.setByte(3, eslState);
            pstmt.setInt(4, barcode.getPLTypeId());

            // The label row is inserted before any property rows. Every statement uses the
            // caller's connection, so commit or rollback is the caller's decision.
            pstmt.executeUpdate();
        }

        // A null list saves only the label row; an empty list behaves the same, because the loop
        // simply has nothing to insert.
        if (eslProperties != null) {
            try (IPreparedStatement props = dbFactory
                    .createPreparedStatement(
                            "INSERT INTO pricerlabel_properties (BARCODE,PROPERTY_NAME,VALUE) VALUES(?,?,?)", conn)) {
                for (PropertyValue propertyValue : eslProperties) {
                    String propertyValueValue = propertyValue.getValue();
                    if (propertyValueValue == null) {
                        // No value to save
                        continue;
                    }

                    // The system definition decides where a value belongs. Only definitions whose
                    // source type is LABEL are stored in pricerlabel_properties.
                    SystemDefinedItemProperty systemDefinition = itemPropertyService.getProperty(propertyValue.getId().getName())
                            .getSystemDefinition();
                    // Values with no system definition, or one sourced from somewhere other than
                    // the label, are skipped here without being stored.
                    if (systemDefinition == null || systemDefinition.getSourceType() != ItemPropertyId.ItemPropertySourceType.LABEL) {
                        if (systemDefinition != null && systemDefinition.getSourceType() == ItemPropertyId.ItemPropertySourceType.LABEL) {
                            log.warn("L44741 : Failed to save property {} for ESL: ", propertyValue.getId().getName(), barcode.getBarcode());
                        }
                        continue;
                    }

                    // Properties with a corresponding database column are not stored as label properties.
                    if (itemPropertyService.isLabelColumnProperty(systemDefinition.getDefaultItemPropertyId())) {
                        log.warn("L44729 : Failed to save property {} for ESL: {}", propertyValue.getId().getName(), barcode.getBarcode());
                        continue;
                    }

                    // POSITION values are normalised before storage: first parsed as JSON into a
                    // Position, otherwise parsed from the geo string form by restorePosition;
                    // either way convertPosition produces the stored text.
                    if (systemDefinition.getType() == ItemPropertyId.ItemPropertyType.POSITION) {
                        try {
                            // Try JSON format.
                            propertyValueValue = ConversionUtil.convertPosition(objectMapper.readValue(propertyValueValue, Position.class));
                        } catch (IOException pe) {
                            try {
                                // Fall back to the geo string format.
                                propertyValueValue =  ConversionUtil.convertPosition(ConversionUtil.restorePosition(propertyValueValue));
                            } catch (IOException ge) {
                                log.warn("L44770 : Failed to convert value '{}' to geo position", propertyValueValue);
                                // When both parsers fail the value becomes null, so the check
                                // below drops the property and the label keeps no row for it.
                                propertyValueValue = null;
                            }
                        }
                    }
                    // One row per surviving property. The same prepared statement is reused, with
                    // all three parameters overwritten on every pass.
                    if (propertyValueValue != null) {
                        props.setString(1, barcode.getBarcode());
                        props.setString(2, propertyValue.getId().getName());
                        props.setString(3, propertyValueValue);
                        props.executeUpdate();
                    }
                }
            }
        }
    }


    /**
     * Deletes every stored property of the label and then inserts the filtered new set, both on
     * the caller's connection, so when that connection is inside a transaction the replacement
     * commits or rolls back as one unit. Properties left out of the list are therefore removed.
     */
    public void replaceLabelProperties(final IConnection connection, final ValidESLBarcode eslBarcode,
                                       final List<PropertyValue> eslProperties) throws SQLException {

        // Remove old properties
        try (IPreparedStatement props = dbFactory
                .createPreparedStatement("DELETE FROM pricerlabel_properties WHERE BARCODE=?", connection)) {
            props.setString(1, eslBarcode.getBarcode());
            props.executeUpdate();
        }

        // Add new or updated ones
        try (IPreparedStatement props = dbFactory
                .createPreparedStatement(
                        "INSERT INTO pricerlabel_properties (BARCODE,PROPERTY_NAME,VALUE) VALUES(?,?,?)", connection)) {
            // There is no null check on the list here: it must be non-null, and an empty list
            // leaves the label with no stored properties at all after the delete above.
            for (PropertyValue propertyValue : eslProperties) {
                String propertyValueValue = propertyValue.getValue();
                if (propertyValueValue == null) {
                    // No value to save
                    continue;
                }
                SystemDefinedItemProperty systemDefinition = itemPropertyService.getProperty(propertyValue.getId().getName())
                        .getSystemDefinition();
                // Unlike saveLabel, a missing or non-LABEL definition is logged before the
                // property is skipped.
                if (systemDefinition == null || systemDefinition.getSourceType() != ItemPropertyId.ItemPropertySourceType.LABEL) {
                    log.warn("L44740 : Failed to save property {} for ESL: {}", propertyValue.getId().getName(), eslBarcode.getBarcode());
                    continue;
                }

                // Properties with a corresponding database column are not stored as label properties.
                if (itemPropertyService.isLabelColumnProperty(systemDefinition.getDefaultItemPropertyId())) {
                    log.warn("L44733 : Failed to save property {} for ESL: {}", propertyValue.getId().getName(), eslBarcode.getBarcode());
                    continue;
                }

                // Same two-step position normalisation as in saveLabel; a value neither parser
                // accepts is logged and not inserted.
                if (systemDefinition.getType() == ItemPropertyId.ItemPropertyType.POSITION) {
                    try {
                        // Try JSON format.
                        propertyValueValue = ConversionUtil.convertPosition(objectMapper.readValue(propertyValueValue, Position.class));
                    } catch (IOException pe) {
                        try {
                            // Fall back to the geo string format.
                            propertyValueValue =  ConversionUtil.convertPosition(ConversionUtil.restorePosition(propertyValueValue));
                        } catch (IOException ge) {
                            log.warn("L44771 : Failed to convert value '{}' to geo position", propertyValueValue);
                            propertyValueValue = null;
                        }
                    }
                }
                if (propertyValueValue != null) {
                    props.setString(1, eslBarcode.getBarcode());
                    props.setString(2, propertyValue.getId().getName());
                    props.setString(3, propertyValueValue);
                    props.executeUpdate();
                }
            }
        }
    }

    @Transactional
    public void deleteRoamInfo(ValidESLBarcode barcode) {
        // The delete is issued only after findOne has found a roam info row for the barcode, so
        // nothing is deleted for a label without one.
        if (roamInfoRepository.findOne(barcode.getBarcode()) != null) {
            roamInfoRepository.delete(barcode.getBarcode());
        }
    }

    /**
     * @param barcode
     *            of the PriceLabel
     * @return the MultiLink that the PriceLabel is a part of. null if nothing found.
     */
    public MultiLink getMultiLink(ValidESLBarcode barcode) {
        // A null connection makes loadMultiLink create and close its own QueryExecutor. SQL errors
        // are logged at debug level and reported as null, the same answer as "not linked".
        try {
            return loadMultiLink((Connection) null, barcode);
        } catch (SQLException sqle) {
            log.debug("L67342 : SQL Error, message: {}", sqle.getMessage(), sqle);
            return null;
        }
    }

    /**
     * Loads the MultiLink given a barcode.
     *
     * The MultiLink should either not exist, be a single link or a multi-link.
     */
    public MultiLink loadMultiLink(Connection conn, ValidESLBarcode barcode) throws SQLException {

        // One row per link of the label, joined to the label through its PLID, which is computed
        // from the barcode rather than looked up.
        String sqlStatement = "SELECT ECMODEL_ID, LINITEMIDREF, PLBARCODE, LINK_ORDER, L.ID LINK_ID FROM ECLINK L, PRICERLABEL P WHERE LINPLIDREF = PLID AND PLID = "
                + barcode.getPLId();

        MultiLink result = null;

        // The executor wraps the caller's connection when one is given; it is closed in the
        // finally block only when conn is null, so a supplied connection stays open for the
        // caller.
        QueryExecutor qE = new QueryExecutor(conn);
        try {
            /*
             * Result is either one link or multiple links
             */
            ResultSet rs = qE.executeQuery(sqlStatement);

            while (rs.next()) {

                // The first row creates the MultiLink. Its barcode comes from the database text;
                // if that fails validation the barcode passed in is used instead and a warning is
                // logged.
                if (result == null) {
                    ValidESLBarcode validatedBarcode;
                    try {
                        validatedBarcode = new ValidESLBarcode(rs.getString(3));
                    } catch (InvalidBarcodeException e) {
                        validatedBarcode = barcode;
                        log.warn("L90119 : " + e.getMessage() + " from DB");
                    }
                    // The model of the first row is the model of the whole MultiLink; later rows
                    // with a different model only log a warning and are still added as links.
                    result = new MultiLink(validatedBarcode, new ConfigId(rs.getInt(1)));
                } else if (!result.getConfigId().equals(new ConfigId(rs.getInt(1))))
                    log.warn(
                            "L65438 : Internal database inconsistency, two multilinks claim to use different models, model1: {}, model2: {}. First model used.",
                            result.getConfigId(), rs.getInt(1));

                // Each row adds its item at its LINK_ORDER together with the properties of that
                // link id, read on the same connection (or on a fresh executor when conn is null).
                int linkId = rs.getInt("LINK_ID");
                result.addLink(rs.getInt("LINK_ORDER"), new ValidItemId(rs.getString(2)), loadLinkProperties(conn, linkId));
            }
        } finally {
            if (conn == null) {
                qE.close();
            }
        }
        // Null when the label has no link rows.
        return result;
    }


    /**
     * Finds every label linked to the item and rebuilds each label's full MultiLink from the link
     * service, so the result also holds the other items those labels are linked to. Results are
     * keyed by barcode text, so a label matched by several rows appears once.
     */
    public Collection<MultiLink> getMultiLinksByItem(ItemId item) {
        IConnection dbCon = null;
        ResultSet rs = null;
        IPreparedStatement stmt = null;

        Map<String, MultiLink> retval = new HashMap<String, MultiLink>();
        try {
            dbCon = dbFactory.createConnection();
            stmt = dbFactory.createPreparedStatement(
                    "SELECT p.plbarcode FROM eclink l1, pricerlabel p WHERE l1.linplidref = p.plId AND l1.LINITEMIDREF = ?",
                    dbCon);

            stmt.setString(1, item.getItemId());

            rs = stmt.executeQuery();

            while (rs.next()) {
                String barcodeText = rs.getString("plbarcode");
                ValidESLBarcode barcode;
                try {
                    // An invalid barcode in the database aborts the whole lookup with an unchecked
                    // PricerRuntimeException, which the SQLException handler below does not catch.
                    barcode = new ValidESLBarcode(barcodeText);
                } catch (InvalidBarcodeException e) {
                    throw new PricerRuntimeException("Illegal barcode found in db, message: " + e.getMessage(), e);
                }
                // Links are read through the link service rather than the open SQL connection.
                Collection<LinkEntity> links = linkPropertyService.getLinks(barcode);
                // The model of the first link entity returned is used as the model of the whole
                // MultiLink, and at least one entity is expected.
                MultiLink multiLink = new MultiLink(barcode, new ConfigId(links.iterator().next().getModelId()));
                retval.put(barcodeText, multiLink);
                for (LinkEntity link : links) {
                    // Property names are turned into property ids through the item property
                    // service; Collectors.toMap throws IllegalStateException if two names resolve
                    // to the same id.
                    LinkProperties linkProperties = new LinkProperties(link.getLinkProperties().entrySet().stream()
                            .collect(Collectors.toMap(e -> itemPropertyService.getProperty(e.getKey()).getId(), Map.Entry::getValue)));
                    multiLink.addLink(link.getLinkOrder(), new ValidItemId(link.getItemId()), linkProperties);
                }
            }
        } catch (SQLException e) {
            log.warn("L65558 : Exception in PLDBManager when fetching multi link, link reported as non-existent, item {}: {}",
                    item, e.getMessage(), e);
        } finally {
            closeResources(rs, stmt, null, dbCon);
        }
        // On an SQL error the labels collected before the failure are still returned; with no
        // matches the collection is empty.
        return retval.values();
    }


    /**
     * Inserts a link. No logic regarding if the barcode exists or not is performed, it will be up the caller to
     * determine this and use the right method.
     *
     * The caller of this method should handle the transaction.
     */
    public void insertLink(Connection aCon, Link link, List<PropertyValue> props) throws SQLException {
        // Uses the raw JDBC connection and asks for generated keys, because the new ECLINK id is
        // needed as the foreign key of the property rows.
        long newId = 0;

        try (PreparedStatement pstmt = aCon.prepareStatement(
                "INSERT INTO ECLINK (LINPLIDREF,ECMODEL_ID,LINITEMIDREF,LINK_ORDER,VISIBLE) VALUES(?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {

            pstmt.setLong(1, link.getBarcode().getPLId());
            pstmt.setInt(2, link.getConfigId().getId());
            pstmt.setString(3, link.getItemId().getMasterId());
            pstmt.setInt(4, link.getLinkOrder());
            pstmt.setBoolean(5, link.isVisible());

            pstmt.executeUpdate();

            // The first generated key is read as the id of the link just inserted.
            ResultSet keyRS = pstmt.getGeneratedKeys();
            keyRS.next();
            newId = keyRS.getLong(1);

            // Only non-null values whose system definition has source type LINK are stored; every
            // other property is skipped without a log entry.
            if (props != null) {
                try (PreparedStatement propStmt = aCon.prepareStatement(
                        "INSERT INTO eclink_properties (ECLINK_ID, PROPERTY_NAME, VALUE) VALUES (?,?,?)");) {
                    for (PropertyValue pv : props) {
                        if (pv.getValue() != null) {
                            SystemDefinedItemProperty systemDefinition = itemPropertyService.getProperty(pv.getId().getName())
                                    .getSystemDefinition();
                            if (systemDefinition == null || systemDefinition.getSourceType() != ItemPropertyId.ItemPropertySourceType.LINK) {
                                continue;
                            }
                            propStmt.setLong(1, newId);
                            propStmt.setString(2, pv.getId().getName());
                            propStmt.setString(3, pv.getValue());
                            propStmt.executeUpdate();
                            propStmt.clearParameters();
                        }
                    }
                }
            }
            // The statistic is queued after the link row and its properties are written;
            // addLinkStatistic checks the statistic switch itself.
            addLinkStatistic();
        }
    }

    /**
     * Moves every link of the label id to the given model with one UPDATE on the caller's
     * connection, which is left open.
     */
    public void updateModelOnAllLinks(final IConnection connection, final ConfigId aECModelID, final long aPLID) {

        String query = "UPDATE ECLINK SET ECMODEL_ID = ? WHERE LINPLIDREF = ?";
        IPreparedStatement statement = null;
        try {
            statement = dbFactory.createPreparedStatement(query, connection);
            statement.setInt(1, aECModelID.getId());
            statement.setLong(2, aPLID);
            statement.executeUpdate();
        } catch (SQLException sqle) {
            // Errors are logged and not rethrown, so a caller cannot tell a failed update from a
            // successful one.
            log.error("E90144 : Exception in PLDBManager posterUpdateModelOnAllLinks {}", sqle.getMessage(), sqle);
        } finally {
            try {
                if (statement != null)
                    statement.close();
            } catch (SQLException sqle) {
                log.error("E90145 : Exception in closing posterUpdateModelOnAllLinks Statement {}", sqle.getMessage(),
                        sqle);
            }
        }
    }

    /**
     * Deletes all links.
     *
     * Queues an unlink statistic when links were deleted and statistics are enabled.
     *
     * @param barcode
     *            of PriceLabel to delete links from
     * @return The result of the delete.
     */
    public ResultCode deleteAllLinks(ValidESLBarcode barcode, QueryExecutor qE) throws SQLException {
        // The existing links are loaded first on the executor's connection, both to reject
        // unlinked labels and to know how many links the unlink statistic should count.
        int numberOfDeletes = 0;
        MultiLink multiLink = loadMultiLink(qE.getConnection(), barcode);

        // Check if the PriceLabel is linked at all
        if (multiLink == null) {
            return ResultCode.ERROR_NO_LINK;
        }

        // Check if there is a IR-key that is linked.
        // If there is it should be removed with deleteIRKey. Not this method
        if (multiLink.getItemIds().values().contains(new ValidItemId("-1"))) {
            return ResultCode.ERROR_INVALID_USE_OF_IR_KEY;
        }

        try {
            numberOfDeletes = qE.executeUpdate("DELETE FROM ECLINK WHERE LINPLIDREF = " + barcode.getPLId());
        } catch (SQLException e) {
            throw e;
        }

        // Zero deleted rows is reported as ERROR_NO_LINK even though a MultiLink was loaded above.
        if (numberOfDeletes <= 0) {
            return ResultCode.ERROR_NO_LINK;
        }
        // The statistic counts the link orders in the loaded MultiLink, not the delete count; for
        // example, a label with links at orders 1, 2 and 3 queues an unlink count of 3.
        if (systemParameters.getBoolean(SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH)) {
            addUnlinkStatistic(multiLink.getItemIds().values().size());
        }

        return ResultCode.SUCCESS;
    }

    /**
     * Deletes a specific link.
     *
     * Queues an unlink statistic when the link was deleted and statistics are enabled.
     *
     * @param link
     *            holding the unique key to identify the link to delete.
     * @return The result of the delete
     */
    public ResultCode deleteLink(Connection aCon, final Link link) throws SQLException {
        // A link is identified only by its barcode and link order; its item id is not part of the
        // match.
        return deleteLinkByOrder(aCon, link.getBarcode(), link.getLinkOrder());
    }

    public ResultCode deleteLinkByOrder(Connection aCon, final ValidESLBarcode barcode, final int linkOrder)
            throws SQLException {
        // Check if there is a multi link at all
        MultiLink fetchedMultiLink = loadMultiLink(aCon, barcode);
        // Null means the label has no links at all. The IR key guard then looks only at the item
        // id that the item-id map returns first, and refuses the delete when its master id is
        // "-1".
        if (fetchedMultiLink == null) {
            return ResultCode.ERROR_NO_LINK;
        }

        // Check if there is a IR-key that is linked.
        // If there is it should be removed with deleteIRKey. Not this method
        if (fetchedMultiLink.getItemIds().values().iterator().next().getMasterId().equals("-1")) {
            return ResultCode.ERROR_INVALID_USE_OF_IR_KEY;
        }
        // Retrieve the item id for this barcode and link order value
        ValidItemId linkedItemId = fetchedMultiLink.getItemIds().get(linkOrder);

        // The item previously linked at this order is read from the loaded MultiLink and is null
        // when nothing sits at that order. The executor wraps aCon and is closed only when aCon is
        // null.
        QueryExecutor qE = new QueryExecutor(aCon);
        try {
            int numberOfDeletes = qE
                    .executeUpdate("DELETE FROM ECLINK WHERE LINPLIDREF = " + barcode.getPLId() + " AND LINK_ORDER = " + linkOrder);

            // No row at this order yields ERROR_NO_LINK.
            if (numberOfDeletes <= 0) {
                return ResultCode.ERROR_NO_LINK;
            }
            // The statistic is queued only when an item was recorded at that order, and counts the
            // rows actually deleted.
            if (systemParameters.getBoolean(SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH) && linkedItemId != null) {
                addUnlinkStatistic(numberOfDeletes);
            }
            return ResultCode.SUCCESS;

        } finally {
            if (aCon == null) {
                qE.close();
            }
        }
    }

    /**
     * Static access to the Spring bean registered as "PLDBManager", for callers not wired by
     * Spring.
     */
    public static PLDBManager getInstance() {
        return (PLDBManager) PricerApplicationContextHolder.getBean("PLDBManager");
    }

    /**
     * @param barcode
     *            barcode of the price label
     * @return returns true if there exist a price label with label id equal to plId
     */
    public boolean labelExists(IConnection con, ValidESLBarcode barcode) {

        // Requires a connection and throws IllegalArgumentException without one. An SQL error is
        // logged and reported as false, the same as a missing label.
        if (con == null)
            throw new IllegalArgumentException("Only for use with connection!");
        boolean exists = false;
        StringBuilder sqlStatement = new StringBuilder();
        sqlStatement.append("SELECT PLID FROM PRICERLABEL  WHERE PLID =");
        sqlStatement.append(barcode.getPLId());
        QueryExecutor qE = null;
        ResultSet rs;
        try {
            qE = new QueryExecutor(con.getConnection());
            rs = qE.executeQuery(sqlStatement.toString());
            exists = rs.next();
        } catch (SQLException e) {
            log.error("E42144 : Error occured in PLDBManager", e);
            return false;
        } finally {
            // Only the result set and statement are closed; the caller's connection stays open.
            if (qE != null) {
                qE.closeResultSetAndStatement();
            }
        }
        return exists;
    }

    /**
     *
     * @param eclModel
     * @return Returns number of links for a particular eclModel
     */
    public int countLinksForModel(ConfigId eclModel) {
        // The ConfigId is placed in the SQL by its string form. Both "no data" and SQL errors are
        // reported as a count of 0.
        int result = 0;
        try (QueryExecutor exec = new QueryExecutor()) {
            result = exec.executeIntQuery("SELECT COUNT(*) FROM ECLINK WHERE ECMODEL_ID = " + eclModel);
        } catch (NoDataFoundFoundException e) {
            return 0;
        } catch (SQLException e) {
            log.error("E70211 : Error occured in PLDBManager", e);
            return 0;
        }
        return result;
    }

    /**
     * Retrieves a collection of all multi-links if any.
     *
     * @return Collection of multi-links.
     */
    public Collection<MultiLink> getAllMultiLinks() {
        // Builds a MultiLink per barcode from every link whose item exists in ITEM; links to items
        // missing from ITEM are not returned because of the join.
        ResultSet rs = null;
        IConnection dbCon = null;
        IStatement stmt = null;

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT PL.PLBARCODE BARCODE, L.ECMODEL_ID MODEL, L.LINITEMIDREF ITEMID, L.LINK_ORDER LINK_ORDER, L.ID LINK_ID " +
                "FROM PRICERLABEL PL, ECLINK L, ITEM I " +
                "WHERE L.LINITEMIDREF=I.ITEMID AND PL.PLID = L.LINPLIDREF ");

        Map<ValidESLBarcode, MultiLink> multiLinks = new HashMap<>();
        try {
            dbCon = dbFactory.createConnection();
            stmt = dbFactory.createStatement(dbCon);
            rs = stmt.executeQuery(sql.toString());

            while (rs.next()) {
                try {
                    ValidESLBarcode validESLBarcodeBarcode = new ValidESLBarcode(rs.getString("BARCODE"));
                    ValidItemId validItemId = new ValidItemId(rs.getString("ITEMID"));
                    Integer configId = rs.getInt("MODEL");
                    Integer linkOrder = rs.getInt("LINK_ORDER");
                    Integer linkId = rs.getInt("LINK_ID");
                    Map<Integer, ValidItemId> validItemIds = new HashMap<>();
                    Map<Integer, LinkProperties> linkPropertiesMap = new HashMap<>();
                    // Rows are merged by copying the maps of the MultiLink built so far and adding
                    // this row. Example: for barcode B, a row with order 1 and item A gives {1:A};
                    // a next row with order 2 and item C copies {1:A} and yields {1:A, 2:C}.
                    if (multiLinks.containsKey(validESLBarcodeBarcode)) {
                        validItemIds.putAll(multiLinks.get(validESLBarcodeBarcode).getItemIds());
                        linkPropertiesMap.putAll(multiLinks.get(validESLBarcodeBarcode).getLinkProperties());
                    }
                    validItemIds.put(linkOrder, validItemId);
                    // Link properties are read per row with a null connection, so each link opens
                    // and closes its own executor.
                    linkPropertiesMap.put(linkOrder, loadLinkProperties(null, linkId));
                    // The MultiLink is rebuilt and replaced on every row, so its model is the one
                    // on the last row seen for that barcode.
                    multiLinks.put(validESLBarcodeBarcode, new MultiLink(validESLBarcodeBarcode, new ConfigId(configId), validItemIds, linkPropertiesMap));
                } catch (InvalidBarcodeException e) {
                    // Rows with an invalid barcode are logged and skipped; the remaining rows are
                    // still processed.
                    log.error("E44037 : Error parsing barcode. Unable to validate: " + rs.getString(1), e);
                }
            }
        } catch (SQLException sqle) {
            log.error("E43698 : Error occured while retrieving links from PL database" + sqle.getMessage());
        } finally {
            closeResources(rs, stmt, null, dbCon);
        }
        return multiLinks.values();
    }

    /**
     * Runs on the caller's connection. Only the result set is closed and the executor is not, so
     * the connection stays usable by the caller. SQL errors are reported as false.
     */
    public boolean hasLinks(Connection con, final ValidESLBarcode aBarcode) {
        final String sql = "select linplidref from eclink where linplidref = " + aBarcode.getPLId();
        boolean wasFound = false;
        ResultSet rs = null;
        QueryExecutor qExe = new QueryExecutor(con);
        try {
            rs = qExe.executeQuery(sql);
            wasFound = rs.next();
        } catch (SQLException sqle) {
            log.error("E42169 : Cannot execute query for checking link for PL[{}]", aBarcode.getPLId(), sqle);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    log.error("L67430 :  Unexpected sql exception, message: {}", se.getMessage(), se);
                }
            }
        }
        return wasFound;
    }

    /**
     * Opens and frees its own connection; an SQL error is logged and reported as false.
     */
    public boolean itemHasLinks(String aItemId) {
        final String sql = "select linplidref from eclink where linitemidref = ?";
        boolean wasFound = false;
        ResultSet rs = null;
        IConnection dbCon = null;
        IPreparedStatement pstmt = null;
        try {
            dbCon = dbFactory.createConnection();
            pstmt = dbFactory.createPreparedStatement(sql, dbCon);
            pstmt.setString(1, aItemId);
            rs = pstmt.executeQuery();
            wasFound = rs.next();
        } catch (SQLException sqle) {
            log.error("E70234 : Cannot execute query for checking link for itemId[{}]", aItemId, sqle);
            return false;
        } finally {
            closeResources(rs, pstmt, null, dbCon);
        }
        return wasFound;
    }

    /**
     * Fetches all MultiLinks with provided state.
     *
     * @param aESLState
     *            ESLState of linked ESLs
     * @return A collection of multilinks
     */
    public Collection<MultiLink> getMultiLinksByState(ESLState aESLState) {
        // Same per-barcode merge as getAllMultiLinks, but limited to labels in the given state,
        // keyed by barcode text, and without the ITEM join.
        ResultSet rs = null;
        IConnection dbCon = null;
        IPreparedStatement pstmt = null;

        StringBuilder sql = new StringBuilder();
        sql.append("select L.plId, L.plbarcode, R.linitemidref, R.ECMODEL_ID, R.LINK_ORDER, R.id link_id");
        sql.append(" from pricerlabel L, eclink R where L.plstate = ? and L.plId = R.linplidref");

        Map<String, MultiLink> multiLinks = new HashMap<>();
        try {
            dbCon = dbFactory.createConnection();
            pstmt = dbFactory.createPreparedStatement(sql.toString(), dbCon);
            pstmt.setInt(1, aESLState.getId());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String barcode = rs.getString(2);
                int linkId = rs.getInt("link_id");
                try {
                    Map<Integer, ValidItemId> validItemIds = new HashMap<>();
                    Map<Integer, LinkProperties> linkPropertiesMap = new HashMap<>();
                    // Copies the links gathered so far for this barcode before adding the current
                    // row, so the final MultiLink holds every link order, with the model from the
                    // last row.
                    if (multiLinks.containsKey(barcode)) {
                        validItemIds.putAll(multiLinks.get(barcode).getItemIds());
                        linkPropertiesMap.putAll(multiLinks.get(barcode).getLinkProperties());
                    }
                    validItemIds.put(rs.getInt(5), new ValidItemId(rs.getString(3)));
                    linkPropertiesMap.put(rs.getInt(5), loadLinkProperties(null, linkId));
                    MultiLink multiLink = new MultiLink(new ValidESLBarcode(barcode), new ConfigId(rs.getInt(4)), validItemIds, linkPropertiesMap);
                    multiLinks.put(barcode, multiLink);
                } catch (InvalidBarcodeException e) {
                    // Only this row is skipped; other barcodes are still collected.
                    log.error("E42171 : Invalid barcode in database, ignoring: {}", barcode);
                }
            }
        } catch (NumberFormatException e) {
            log.error("E42172 : Exception ", e);
        } catch (SQLException sqle) {
            log.error("E42173 : Exception ", sqle);
        } finally {
            closeResources(rs, pstmt, null, dbCon);
        }

        return multiLinks.values();
    }

    /**
     * Retrieves the barcode based on plId.
     *
     * @param aPlId
     *            Id to fetch by.
     * @return The barcode, or null if no valid barcode was found
     */
    public ValidESLBarcode getBarcodeById(long aPlId) {
        // Returns null when no row has a valid barcode; with several rows the last valid barcode
        // wins.
        ValidESLBarcode barcode = null;
        String sqlStatement = "SELECT PLBARCODE FROM PRICERLABEL WHERE PLID = " + aPlId;
        try (QueryExecutor qExe = new QueryExecutor()) {
            ResultSet rs = qExe.executeQuery(sqlStatement);
            while (rs.next()) {
                try {
                    barcode = new ValidESLBarcode(rs.getString(1));
                } catch (InvalidBarcodeException e) {
                    log.error("E44026 : Unable to add barcode to result, invalid barcode in db: {}", e.getMessage(), e);
                }
            }
        } catch (SQLException sqle) {
            log.error("E44027 : SQL Error during SVDM label get: {}", sqle.getMessage(), sqle);
            // SQL errors are turned into IllegalArgumentException rather than returning null.
            throw new IllegalArgumentException("Internal error, trying to get barcode for nonexisting label.");
        }
        return barcode;
    }

    /**
     * Requires a caller-managed executor and throws IllegalStateException without one, so the
     * delete joins the caller's unit of work.
     */
    public void deleteUnlinked(QueryExecutor qExe, final ValidESLBarcode barcode) throws SQLException {
        if (qExe == null)
            throw new IllegalStateException("QueryExecutor must be supplied and managed.");

        qExe.executeUpdate("DELETE FROM PRICERLABEL_UNLINKED WHERE PLBARCODE='" + barcode.getBarcode() + "'");
    }

    public void insertUnlinked(QueryExecutor qExe, final ValidESLBarcode barcode, final Integer accessCode) throws SQLException {
        if (qExe == null)
            throw new IllegalStateException("QueryExecutor must be supplied and managed.");
        // Inserts the unlinked record or, when the barcode already has one, refreshes its time and
        // access code. A null access code is concatenated as null, which stores SQL NULL.
        qExe.executeUpdate("INSERT INTO PRICERLABEL_UNLINKED (PLBARCODE, UNLINKTIME, ACCESS_CODE) VALUES('" + barcode.getBarcode() + "', NOW(), " + accessCode  + ") ON DUPLICATE KEY UPDATE UNLINKTIME=NOW(), ACCESS_CODE=" + accessCode);
     }

    /**
     * Empties the whole unlinked table on a fresh connection; failures are only logged.
     */
    public void clearUnlinked() {
        IConnection connection = null;
        IStatement statement = null;
        try {
            connection = dbFactory.createConnection();
            statement = dbFactory.createStatement(connection);
            statement.executeUpdate("DELETE FROM PRICERLABEL_UNLINKED");
        } catch (SQLException e) {
            log.error("E52166 : Failed to remove unlink failure.", e);
        } finally {
            closeResources(null, statement, null, connection);
        }
        return;
    }

    /**
     * Joins ECLINK, so only linked labels of the type are returned, and a label with several links
     * appears once per link.
     */
    public List<? extends ValidESLBarcode> getLabelsByType(int plType) {
        List<ValidESLBarcode> result = new ArrayList<>();
        String sql = "SELECT PLBARCODE FROM PRICERLABEL A, ECLINK B WHERE A.PLID=B.LINPLIDREF AND A.PLTYPEIDREF IN(" + plType + ")";
        IConnection dbCon = null;
        IStatement stmt = null;
        try {
            dbCon = dbFactory.createConnection();
            stmt = dbFactory.createStatement(dbCon);
            try (ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    try {
                        result.add(new ValidESLBarcode(rs.getString("PLBARCODE")));
                    } catch (InvalidBarcodeException e) {
                        log.error("L46199 : Unable to validate barcode read from database: {}", rs.getString("PLBARCODE"));
                    }
                }
            }
        } catch (SQLException e) {
            log.error("L46200 : Error - could not get list of ESLs to upgrade", e);
        } finally {
            closeResources(null, stmt, null, dbCon);
        }
        return result;
    }

    @Data
    public static class LinkExport {
        private final ValidESLBarcode barcode;
        private final ValidItemId itemId;
        private final String linkTrxGroup;
        private final String modelName;
        private final Integer linkOrder;
        private final boolean visible;
        private final Integer accessCode;
        /**
         * Both maps start empty and mutable, because processAllLinks fills the link map in place
         * while reading rows.
         */
        private Map<String, String> linkProperties = new HashMap<>();
        private Map<String, String> plProperties = new HashMap<>();

        @ConstructorProperties({"barcode", "itemId", "linkTrxGroup", "modelName", "linkOrder", "visible", "accessCode"})
        public LinkExport(final ValidESLBarcode barcode, final ValidItemId itemId, final String linkTrxGroup, final String modelName,
                          final Integer linkOrder, final boolean visible, final Integer accessCode) {
            this.barcode = barcode;
            this.itemId = itemId;
            this.linkTrxGroup = linkTrxGroup;
            this.modelName = modelName;
            this.linkOrder = linkOrder;
            this.visible = visible;
            this.accessCode = accessCode;
        }

        public void setLinkProperties(Map<String, String> linkProperties) {
            this.linkProperties = linkProperties;
        }

        public void setPlProperties(Map<String, String> plProperties) {
            this.plProperties = plProperties;
        }
    }

    /**
     * Streams all linked ESLs one-by-one to callback class
     *
     * @return The number of links that were exported
     */
    public int processAllLinks(final LinkCallback linkCallback) {
        // Streams every exportable link to the callback one at a time and returns how many were
        // passed on; the callback receives a 1-based running number with each link.
        int counter = 0;
        try {
            // irIds holds the type numbers of default drivers that do not have the IR key feature;
            // only labels of those types are exported.
            final String irIds = deviceCapabilityReader.getAllDeviceCapabilities().stream()
                    .map(DeviceCapabilities::getDefaultDriver)
                    .filter(type -> !type.hasFeature(EslFeature.IR_KEY, null))
                    .map(type -> Integer.toString(type.getType()))
                    .collect(Collectors.joining(","));

            // Only links whose model exists in the configuration are exported
            final ESLConfig eslConfig = eslConfigurationService.getFullConfig();
            // Only links whose model id is among the configured models are selected, which also
            // guarantees that the model-name lookup for each row finds an entry.
            final String modelIds = eslConfig.getCiToESLModel().values().stream()
                    .map(eslModel -> Integer.toString(eslModel.getId().getId()))
                    .collect(Collectors.joining(","));

            // The LEFT JOINs give one row per combination of a link property and a current label
            // property, or a single row when both are absent; ordering by barcode and link id
            // keeps the rows of one link together.
            final String sql = "SELECT P.PLBARCODE, P.LASTTRXRESPONSELIST, L.LINITEMIDREF, L.ECMODEL_ID, L.LINK_ORDER, L.VISIBLE, " +
                    "P.ACCESS_CODE, L.ID, LP.PROPERTY_NAME, LP.VALUE, PP.PROPERTY_NAME, PP.VALUE " +
                    "FROM PRICERLABEL P LEFT JOIN PRICERLABEL_PROPERTIES PP ON PP.BARCODE=P.PLBARCODE AND PP.CURRENT=1, ECLINK L LEFT JOIN ECLINK_PROPERTIES LP ON LP.ECLINK_ID=L.ID " +
                    "WHERE L.ECMODEL_ID IN (" + modelIds + ") " +
                    "AND P.PLID = L.LINPLIDREF " +
                    "AND P.PLTYPEIDREF IN (" + irIds + ") " +
                    "ORDER BY P.PLBARCODE, L.ID";
            try (Connection con = DBConnectionManager.getSingleton().getConnection();
                 Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                // A forward-only, read-only statement with fetch size Integer.MIN_VALUE makes the
                // MySQL driver stream rows instead of loading the full result into memory.
                stmt.setFetchSize(Integer.MIN_VALUE);
                LinkExport current = null;
                long lastLinkId = -1;
                try (ResultSet resultSet = stmt.executeQuery(sql)) {
                    while (resultSet.next()) {
                        // A new link id means the previous link has all its rows, so it is handed
                        // to the callback before the next LinkExport is started.
                        final long currentLinkId = resultSet.getLong("L.ID");
                        if (lastLinkId != currentLinkId) {
                            // We read all links for one item, let's process them
                            if (current != null) {
                                counter++;
                                linkCallback.processLink(current, counter);
                            }
                            // Let's start reading new link
                            current = new LinkExport(new ValidESLBarcode(resultSet.getString("PLBARCODE")),
                                    new ValidItemId(resultSet.getString("LINITEMIDREF")),
                                    parseTrxGroup(resultSet.getString("LASTTRXRESPONSELIST")),
                                    eslConfig.getCiToESLModel().get(new ConfigId(resultSet.getInt("L.ECMODEL_ID"))).getName(),
                                    resultSet.getInt("L.LINK_ORDER"),
                                    resultSet.getBoolean("L.VISIBLE"),
                                    resultSet.getInt("P.ACCESS_CODE"));
                            // Following rows with the same link id only add properties to the
                            // current export. Example: a link with two link properties and a label
                            // with three current properties gives six rows and one export with up
                            // to five entries.
                            lastLinkId = currentLinkId;
                        }

                        // Add link properties that we read
                        final String linkPropertyName = resultSet.getString("LP.PROPERTY_NAME");
                        final String linkPropertyValue = resultSet.getString("LP.VALUE");
                        // Property names come from the LEFT JOIN and are null when the link has no
                        // properties; such rows add nothing.
                        if (linkPropertyName != null) {
                            current.getLinkProperties().put(linkPropertyName, linkPropertyValue);
                        }

                        // Same for PL properties
                        final String plPropertyName = resultSet.getString("PP.PROPERTY_NAME");
                        final String plPropertyValue = resultSet.getString("PP.VALUE");
                        if (plPropertyName != null) {
                            // We combine PL and link properties in one map
                            current.getLinkProperties().put(plPropertyName, plPropertyValue);
                        }
                    }
                }
                // Let's export the last link, if there are any
                if (current != null) {
                    // The loop hands over each link only when the next one starts, so the last
                    // link is passed on here.
                    counter++;
                    linkCallback.processLink(current, counter);
                }
            }
        } catch (final InvalidBarcodeException e) {
            // An invalid barcode aborts the export with an unchecked exception; links already
            // given to the callback stay processed.
            throw new PricerRuntimeException("Illegal barcode found in db, message: " + e.getMessage(), e);
        } catch (final SQLException e) {
            // SQL errors are logged and the count of links exported so far is returned.
            log.error("L52197 : Problem processing all linked ESLs {}", e.getMessage(), e);
        }
        return counter;
    }

    /**
     * Normalises the stored transmitter list into its database string form, or null when TrxGroup
     * cannot parse it.
     */
    private String parseTrxGroup(final String trxGroup) {
        TrxGroup result = TrxGroup.fromString(trxGroup);
        return result != null ? result.toDbString() : null;
    }

    /**
     * Background job that adds one link to today's ESLHISTORY row.
     */
    private class LinkStatisticsJob implements BackgroundJob {
        private final String date;

        public LinkStatisticsJob() {
            // The date is fixed when the job is created, so the link counts on the day it was
            // queued even if the job runs later.
            date = formatToday();
        }

        @Override
        public String getSimpleSQL() {
            // The upsert creates today's row with LINKS_COUNT 1 or adds 1 to an existing row; the
            // other counters are not touched on update.
            return "INSERT INTO ESLHISTORY (DATE_ACTIVITY, PRICE_CHANGE_COUNT, LINKS_COUNT, UNLINKS_COUNT, PRICE_DISP_PROB_COUNT) "
                    + "VALUES('" + date + "',0,1,0,0)"
                    + " ON DUPLICATE KEY UPDATE LINKS_COUNT=LINKS_COUNT+1";
        }
    }

    /**
     * Adds a statistic for every link made.
     */
    protected void addLinkStatistic() {
        // Queued only when the price change statistic switch is on.
        if (systemParameters.getBoolean(SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH)) {
            BackgroundJobDispatcherImpl.getSingleton().addBackgroundJob(new LinkStatisticsJob());
        }
    }

    private String formatToday() {
        // A new formatter is made on every call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
        return format2.format(new Date());
    }

    /**
     * Adds a statistic for every unlink made.
     */
    private void addUnlinkStatistic(int nrOfDeletes) {
        // Does not check the statistic switch; deleteAllLinks and deleteLinkByOrder check it
        // before calling.
        BackgroundJobDispatcherImpl.getSingleton().addBackgroundJob(new UnlinkStatisticsJob(nrOfDeletes));
    }

    /**
     * Background job that adds a number of unlinks to today's ESLHISTORY row.
     */
    private class UnlinkStatisticsJob implements BackgroundJob {
        private final int count;
        private final String date;

        public UnlinkStatisticsJob(int delLinksCount) {
            count = delLinksCount;
            date = formatToday();
        }

        @Override
        public String getSimpleSQL() {
            // For example, a count of 3 creates today's row with UNLINKS_COUNT 3 or adds 3 to an
            // existing value.
            return "INSERT INTO ESLHISTORY (DATE_ACTIVITY, PRICE_CHANGE_COUNT, LINKS_COUNT, UNLINKS_COUNT, PRICE_DISP_PROB_COUNT) "
                    + "VALUES('  "
                    + date
                    + "',0,0,"
                    + count + ",0)"
                    + " ON DUPLICATE KEY UPDATE UNLINKS_COUNT=UNLINKS_COUNT+" + count;
        }

    }

    /**
     * Updates today's price display problem count in the ESL history table
     */
    public void updatePriceDisplayCount() {
        IConnection conn = null;
        IStatement st = null;
        ResultSet rs = null;
        try {
            // The number of labels in the ROAMING subset is written as today's price display
            // problem count; it replaces the stored value instead of adding to it.
            int nof = new ESLSubsetServiceImpl(new ESLSubsetServiceDBManagerImpl()).getNof(ESLSubset.ROAMING);

            conn = dbFactory.createConnection();
            st = dbFactory.createStatement(conn);
            String date = formatToday();
            // Only the existence of a row for today is checked here; no column values are read.
            rs = st.executeQuery("SELECT * FROM ESLHISTORY WHERE DATE_ACTIVITY LIKE '%" + date + "%'");
            if (!rs.next()) {
                // This positional INSERT relies on the table's column order: date, price changes,
                // links, unlinks, price display problems.
                st.execute("INSERT INTO ESLHISTORY VALUES('" + date + "',0,0,0," + nof + ")");
            } else {
                st.execute("UPDATE ESLHISTORY SET PRICE_DISP_PROB_COUNT=" + nof + " WHERE DATE_ACTIVITY LIKE '"
                        + date + "'");
            }
        } catch (SQLException sqle) {
            log.error("E42186 : Exception in PLDBManager in updatePriceDisplayCount {}", sqle.getMessage());
        } finally {
            closeResources(rs, st, null, conn);
        }
    }

    /**
     * Gets the statistic history for the range of months.
     *
     * @param range
     *            Number of months
     * @return List with history.
     */
    public List<EslHistory> getEslHistory(int range) {
        List<EslHistory> history = new ArrayList<>();
        // The window opens range calendar months before the current date and runs up to but
        // excluding now; for example, range 3 covers the last three months of rows.
        int numberOfMonths = 0 - range;

        GregorianCalendar cal = new GregorianCalendar();
        cal.add(GregorianCalendar.MONTH, numberOfMonths);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ESLHISTORY WHERE ");
        sql.append(" DATE_ACTIVITY < NOW() AND DATE_ACTIVITY >= '");
        sql.append(format.format(cal.getTime()));
        sql.append("' ORDER BY DATE_ACTIVITY ASC");

        try (QueryExecutor qt = new QueryExecutor()) {
            ResultSet rs = qt.executeQuery(sql.toString());

            // Rows that fail to map are skipped; on an SQL error the rows read so far are
            // returned.
            while (rs.next()) {
                EslHistory tmp = mapEslHistory(rs);
                if (tmp != null) {
                    history.add(tmp);
                }
            }
        } catch (SQLException e) {
            log.error("E36974 : Failed to fetch List of EslHistory: {}", e.getMessage(), e);
        }
        return history;
    }

    /**
     * Maps result from ResultSet to a EslHistory entity.
     *
     * @param rs
     *            ResultSet containing data
     * @return EslHistory
     */
    private EslHistory mapEslHistory(ResultSet rs) {
        EslHistory eslHistory = null;

        try {
            // Columns are read by position, in the table order date, price changes, links,
            // unlinks, price display problems.
            java.sql.Date date = rs.getDate(1);
            int priceChangeCount = rs.getInt(2);
            int linksCount = rs.getInt(3);
            int unlinksCount = rs.getInt(4);
            int priceDispProblemCount = rs.getInt(5);

            eslHistory = new EslHistory(date, priceChangeCount, linksCount, unlinksCount, priceDispProblemCount);
        } catch (SQLException e) {
            log.error("E36983 : Failed to populate EslHistory from ResultSet: {}", e.getMessage(), e);
        }

        return eslHistory;
    }

    /**
     * Gets the status history for the range of days.
     *
     * @param days
     *            Number of days
     * @return List with history.
     */
    public List<EslStatusHistory> getStatusHistory(int days) {
        // Counts distinct labels per day and state, then reorders the rows into days from today
        // backwards, with states 0, 1, 2 and 6 in that order inside each day.
        List<EslStatusHistory> fetchedStatus = new ArrayList<>();
        List<EslStatusHistory> history = new ArrayList<>();
        int numberOfDays = 0 - days;

        Calendar cal = Calendar.getInstance();
        Date EndDate = cal.getTime();
        // BETWEEN includes both ends, so the query covers days + 1 calendar days, while the loop
        // below keeps only the most recent days of them. Example: days 2 reads three days but
        // outputs only today and yesterday.
        cal.add(Calendar.DATE, numberOfDays);
        Date StartDate = cal.getTime();

        DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DATE, STATE, COUNT(DISTINCT(PLBARCODE)) AS CNT FROM ESL_STATUS_HISTORY WHERE ");
        sql.append("DATE BETWEEN '");
        sql.append(format2.format(StartDate));
        sql.append("' AND '");
        sql.append(format2.format(EndDate));
        sql.append("' GROUP BY DATE,STATE");

        try (QueryExecutor qt = new QueryExecutor()) {
            ResultSet rs = qt.executeQuery(sql.toString());

            while (rs.next()) {
                EslStatusHistory tmp = mapStatusHistory(rs);
                if (tmp != null) {
                    fetchedStatus.add(tmp);
                }
            }
        } catch (SQLException e) {
            log.error("E36982 : Failed to fetch List of EslHistory: {}", e.getMessage(), e);
        }

        // Rows for any other state value are fetched but not returned.
        final int[] gatheredIndices = {0, 1, 2, 6};

        cal = Calendar.getInstance();

        // For each day every fetched row is scanned once per kept state, so the work grows with
        // days times the number of fetched rows.
        for (int i = 0; i < days; i++) {
            String date = format2.format(cal.getTime());

            for (int state : gatheredIndices) {
                for (EslStatusHistory eslStatusHistory : fetchedStatus) {
                    // Dates are compared as yyyy-MM-dd strings, so the time of day plays no part
                    // in the match.
                    if ((format2.format(eslStatusHistory.getDate())).equals(date) && eslStatusHistory.getState() == state) {
                        history.add(eslStatusHistory);
                    }
                }
            }
            cal.add(Calendar.DATE, -1);
        }

        return history;
    }

    /**
     * Maps result from ResultSet to a EslStatusHistory entity.
     *
     * @param rs
     *            ResultSet containing data
     * @return EslStatusHistory
     */
    private EslStatusHistory mapStatusHistory(ResultSet rs) {
        EslStatusHistory eslStatusHistory = null;

        try {
            // Columns are read by position: date, state, then the distinct-barcode count.
            java.sql.Date date = rs.getDate(1);
            int state = rs.getInt(2);
            int count = rs.getInt(3);
            eslStatusHistory = new EslStatusHistory(date, state, count);
        } catch (SQLException e) {
            log.error("E36975 : Failed to populate EslHistory from ResultSet: {}", e.getMessage(), e);
        }

        return eslStatusHistory;
    }

    public ESLView getLoadedView(final ValidESLBarcode aPLBarcode, final CommonServices commonServices)
                                                                                            throws ESLFailStateException {
        // Looks up the view loaded on the label and returns it only when the configuration knows
        // that view id; otherwise the result is null.
        String query = "SELECT ECLOADEDVIEWS.ECVIEW_ID FROM ECLOADEDVIEWS WHERE ECLOADEDVIEWS.PLID = "
                + aPLBarcode.getPLId();
        ESLView loadedView = null;
        try (QueryExecutor qExe = new QueryExecutor()) {
            ResultSet rs = qExe.executeQuery(query);

            while (rs.next()) {
                // A second row is an error only if a configured view was already found; rows for
                // views not in the configuration are skipped without counting.
                if (loadedView != null) {
                    throw new ESLFailStateException("Internal error: Found more than one PRICE view for ESL " + aPLBarcode);
                }
                final ConfigId viewId = new ConfigId(rs.getInt("ECVIEW_ID"));
                if (!commonServices.getConfigService().isConfigured(viewId)) {
                    continue;
                }
                loadedView = commonServices.getConfigService().getView(viewId);
            }

        } catch (SQLException e) {
            log.warn("L42231 : error in getting all loaded views for ESL = '{}'. {}", aPLBarcode, e.getMessage());
            // SQL errors are turned into ESLFailStateException so callers do not mistake them for
            // "no loaded view".
            throw new ESLFailStateException("error in getting all loaded views for ESL = '" + aPLBarcode + "'. "
                    + e.getMessage());
        }
        return loadedView;
    }


    public void updateTrxResponseList(final String aPostFix, final long plId, QueryExecutor qE) {
		// isNull is true when the caller passed an executor; otherwise a local one is created here
		// and closed in the finally block.
		boolean isNull = (qE != null);
        if (!isNull) {
            qE = new QueryExecutor();
        }
        // The caller's executor is used as given and left open, so the update joins the caller's
        // transaction.
        String sql = "UPDATE PRICERLABEL SET LASTTRXRESPONSELIST='" + aPostFix + "' WHERE PLID = " + plId + ";";

        try {
        	qE.executeUpdate(sql);
		} catch (SQLException sqle) {
			log.error("E43632 : Exception in PLDBManager updateTrxResponseList {}", sqle.getMessage(), sqle);
		} finally {
			if (!isNull) {
				qE.close();
			}
		}
	}

	/**
	 * @param barcode
	 * @return returns the home trx list of a PL
	 */
	public String getHomeTrxList(final ValidESLBarcode barcode) {

		// A null barcode gives null without touching the database.
		if(barcode == null)
			return null;

		String trxList = null;
		IConnection conn = null;
		ResultSet rs = null;

		IPreparedStatement stmt = null;
		try {
			conn = dbFactory.createConnection();
			stmt = dbFactory
					.createPreparedStatement(
							"SELECT HOME_TRX_LIST FROM PRICERLABEL WHERE PLBARCODE = ? ",
							conn);
			stmt.setString(1, barcode.getBarcode());
			rs = stmt.executeQuery();

			if (rs.next()) {
				// The stored value is decoded with restoreString, the counterpart of the
				// convertString used in updateHomeTrxList; an encoding failure is logged and gives
				// null.
				trxList = ConversionUtil.restoreString(rs.getString(1));
			}
		} catch (SQLException sqle) {
			log.warn("L42251 : Unable to find home trx list for plBarcode: {}", barcode);
		} catch (UnsupportedEncodingException uee) {
    		log.error("L45875 : Unsupported encoding", uee);
    	} finally {
			closeResources(rs, stmt, null, conn);
		}
		return trxList;
	}

	/**
	 * @param hTrxList String TrxList
	 * @param fullSweepRequired true if the ESL has be checked for errors
	 */
	public void updateHomeTrxList(final String hTrxList, final boolean fullSweepRequired, final long plId, QueryExecutor qE) {
		// isNull is true when the caller passed an executor, whose connection is then used and
		// left open; otherwise a local executor is created and closed at the end.
		boolean isNull = (qE != null);
        if (!isNull) {
            qE = new QueryExecutor();
        }
        Connection con = qE.getConnection();
        PreparedStatement pstmt;
        try {
        	pstmt = con.prepareStatement("UPDATE PRICERLABEL SET HOME_TRX_LIST = ?, FULL_SWEEP_REQUIRED = ? WHERE PLID = ?;");
        	try {
        		// The list is stored in the encoded form that getHomeTrxList decodes, and the
        		// full-sweep flag is written in the same statement.
        		pstmt.setString(1,ConversionUtil.convertString(hTrxList));
        		pstmt.setBoolean(2, fullSweepRequired);
    			pstmt.setLong(3, plId);
    			pstmt.executeUpdate();
    		} finally {
    			if (pstmt != null) {
    				pstmt.close();
    			}
    		}
		} catch (SQLException sqle) {
            log.error("L45729 : Exception in PLDBManager updateHomeTrxList {}", sqle.getMessage(), sqle);
		} catch (UnsupportedEncodingException uee) {
    		log.error("L45878 : Unsupported encoding", uee);
    	} finally {
			if (!isNull) {
				qE.close();
			}
		}
	}
	/**
	 * Marks the PL as requiring a verification ping
	 */
	public void resetVerificationPing(final ValidESLBarcode barcode) {
		// Only flags the label in the verification ping service; nothing is sent from here.
		verificationPingService.markVerificationRequired(barcode);
	}

	/**
	 * Checks if a PricerLabel requires a scheduled VerificationPing
	 *
	 * @param barcode
	 *            PriceLabels barcode
	 * @return true if PriceLabel should receive scheduled VerificationPing
	 */
	public boolean needsVerificationPing(ValidESLBarcode barcode) {
		return verificationPingService.isVerificationRequired(barcode);
	}

	public void runVerificationPings() {
		// Only removes expired pings; no pings are sent by this method.
		verificationPingService.deleteExpiredPings();
	}

	/**
	 * Gets basic information about a particular PL, returns empty hashmap if information can not be found.
	 */
	public HashMap<String, Object> getPlInformation(final String barcode) {
		// Column 7 is the constant 1 and is never read. The inner join with
		// pricerlabel_persistent_properties means a label without a row there yields no result.
		final String sql = "Select pricerlabel.PLBATTERYSTATUS," +
				"pricerlabel.PLSTATE,(SELECT plprop.value FROM pricerlabel_properties plprop " +
				"WHERE plprop.barcode=pricerlabel.plbarcode AND plprop.current=1 " +
				"AND plprop.PROPERTY_NAME='PLLOCATION'), pricerlabel.PRELOADED," +
				"(SELECT TIMEENTEREDINROAMING FROM PLROAMINFO WHERE PLBARCODE = pricerlabel.plbarcode) AS TIMEENTEREDINROAMING," +
				"LAST_OK_UPDATE,1,FIRST_LINKED,LAST_LINKED,(SELECT ROAMLEVEL FROM PLROAMINFO WHERE PLBARCODE = pricerlabel.plbarcode) AS ROAMLEVEL," +
				"(SELECT ROAMSWEEP FROM PLROAMINFO WHERE PLBARCODE = pricerlabel.plbarcode) AS ROAMSWEEP,LAST_UPDATE "
				+ "From pricerlabel,pricerlabel_persistent_properties " +
				"where pricerlabel.plbarcode = ? and pricerlabel.plbarcode = pricerlabel_persistent_properties.BARCODE";
		HashMap<String, Object> plInformation = new HashMap<>();
		ValidESLBarcode validBarcode = ValidESLBarcode.createFromSafeSource(barcode);
		final MultiLink multilink = getMultiLink(validBarcode);
		// These entries are filled before the query runs, so an SQL error still returns them
		// together with whatever was read before the failure.
		plInformation.put("ESLTYPE", Integer.toString(validBarcode.getPLTypeId()));
		plInformation.put("MODEL", multilink != null ? multilink.getConfigId() : null);
		EslFirmwareVersion eslFirmwareVersion = persistentPropertiesService.getEslFirmwareVersion(validBarcode);
		// The hardware revision is included only when non-negative, and the firmware version only
		// when positive, as lowercase hex; for example 26 becomes "1a".
		if (eslFirmwareVersion.getHardwareRevision() >= 0) {
		    plInformation.put("HW_REVISION", eslFirmwareVersion.getHardwareRevision());
        }
        if (eslFirmwareVersion.getFirmwareVersion() > 0) {
            plInformation.put("SW_VERSION", Integer.toHexString(eslFirmwareVersion.getFirmwareVersion()));
        }
        // Frame and communication totals are included only when the timeline service has stats for
        // the label.
        final Optional<PricerLabelTimelineStats> optionalTimelineStats = timelineService.getLatestTimelineStats(ValidESLBarcode.createFromSafeSource(barcode));
        if (optionalTimelineStats.isPresent()) {
            plInformation.put("FRAMETRANSMITTED", optionalTimelineStats.get().getTotalFramesTransmitted());
            plInformation.put("ESLWORKTIME", optionalTimelineStats.get().getTotalCommunication().getDuration());
        }
        IConnection conn = null;
        IPreparedStatement stmt = null;
        ResultSet rs = null;

		try {
			conn = dbFactory.createConnection();
			stmt = dbFactory
					.createPreparedStatement(sql, conn);
			stmt.setString(1, barcode);
			rs = stmt.executeQuery();

			if (rs.next()) {
				plInformation.put("PLBATTERYSTATUS", rs.getString(1));
				plInformation.put("ESLSTATE", rs.getString(2));
				// ESLFAILEDFLAG is "1" exactly when PLSTATE reads as "6", and "0" otherwise.
				if (rs.getString(2).equals("6")) {
					plInformation.put("ESLFAILEDFLAG", "1");
				}
				else {
					plInformation.put("ESLFAILEDFLAG", "0");
				}
				plInformation.put("PLLOCATION", rs.getString(3));
				String preLoaded = rs.getString(4);
				// PRELOADED "true" or "false" in any case becomes "Yes" or "No"; null and any
				// other value become "N/A".
				if (preLoaded != null && preLoaded.equalsIgnoreCase("True")) {
					preLoaded = "Yes";
				}
				else if (preLoaded  != null && preLoaded.equalsIgnoreCase("False")) {
					preLoaded = "No";
				}
				else {
					preLoaded = "N/A";
				}
				plInformation.put("PRELOAD", preLoaded);
				plInformation.put("TIMEENTEREDINROAMING", rs.getTimestamp(5));
				plInformation.put("LASTOKUPDATE", rs.getTimestamp(6));
				String priceStatus = "0";
				// PRICESTATUS is "0" only for a label in state OK and "1" for every other state.
				if (ESLState.getState(Integer.parseInt(rs.getString(2))) != ESLState.OK){
					priceStatus = "1";
				}
				plInformation.put("PRICESTATUS", priceStatus);
				plInformation.put("FIRSTLINKTIME", rs.getTimestamp(8));
				plInformation.put("LASTLINKTIME", rs.getTimestamp(9));
				plInformation.put("ROAMLEVEL", rs.getString(10));
				plInformation.put("ROAMSWEEP", rs.getString(11));
				plInformation.put("LASTUPDATETIME", rs.getTimestamp(12));
			} else {
				log.warn("L45895 : Could not get plInformation from barcode: {}", barcode);
				// A missing row returns a new empty map, discarding the entries added above.
				return new HashMap<>();
			}
		} catch (SQLException e) {
			log.error("E42254 : Unable to find plInformation for plBarcode: {}", barcode, e);
		} finally {
			closeResources(rs, stmt, null, conn);
		}

		return plInformation;
	}

	/**
	 * @return Barcodes of labels with PLSTATE 1 or 6 that are not linked to anything.
	 */
	public Set<String> getLabelsWithoutLinks() {
		// Barcodes are returned as raw text without validation; the set removes duplicates.
		final String sql = "SELECT PLBARCODE FROM PRICERLABEL WHERE (PLSTATE=1 OR PLSTATE=6) AND PLID NOT IN (SELECT LINPLIDREF FROM ECLINK)";
		IConnection dbCon = null;
		IPreparedStatement stmt = null;
		ResultSet rs = null;
		Set<String> barcodes = new HashSet<>();
		try {
			dbCon = dbFactory.createConnection();
			stmt = dbFactory.createPreparedStatement(sql, dbCon);
			rs = stmt.executeQuery();
			while (rs.next()) {
				barcodes.add(rs.getString(1));
			}
		} catch (SQLException e) {
			log.error("E42257 : Exception", e);
		} finally{
			closeResources(rs, stmt, null, dbCon);
		}
		return barcodes;
	}

	public void savePlProperties(final ValidESLBarcode eslBarcode, final List<PropertyValue> props) {
		// Keeps only the properties the item property service classifies as link properties and
		// stores them for the label; nothing is written when none remain.
		Map<String, String> propertyMap = itemPropertyService.filterLinkProperties(props);
		if (!propertyMap.isEmpty()) {
			linkPropertyService.putLinkProperties(eslBarcode, propertyMap);
		}
	}

	public void saveLinkProperties(final ValidESLBarcode eslBarcode, final ValidItemId linkedItemId, final List<PropertyValue> props ) {
		// Same filtering as savePlProperties, but the properties are stored for the link to the
		// given item only.
		Map<String, String> propertyMap = itemPropertyService.filterLinkProperties(props);
		if (!propertyMap.isEmpty()) {
			linkPropertyService.putLinkPropertiesForItem(eslBarcode, linkedItemId, propertyMap);
		}
	}

	public int getStoreKeyCode(){
		// setStoreKeyCode stores the code with a "0x" prefix; substring(2) removes it and the rest
		// is parsed as hex. Example: "0x1F4" becomes "1F4", which is 500.
		String lastThreeCharacters = systemParameters.getString(SystemParameters.STORE_KEY_CODE).substring(2);
		return Integer.parseInt(lastThreeCharacters, 16);


	}

	public ESLProperties getEslProperties(ValidESLBarcode barcode) {
        final ESLProperties eslProperties = new ESLProperties();

        final PricerLabelEntity eslEntity = pricerLabelDao.findByBarcode(barcode);

        if (eslEntity == null) {
            return eslProperties;
        }

        // Column values of the label entity are added first, each under the id of its same-named
        // item property.
        eslProperties.addESLProperty(itemPropertyService.getProperty("PLID").getId(), eslEntity.getPlid().toString());
        eslProperties.addESLProperty(itemPropertyService.getProperty("PLSTATE").getId(), String.valueOf(eslEntity.getPlState().getId()));
        eslProperties.addESLProperty(itemPropertyService.getProperty("PLTYPEIDREF").getId(), Integer.toString(eslEntity.getPlType()));
        eslProperties.addESLProperty(itemPropertyService.getProperty("PLLASTOVLDATA").getId(), eslEntity.getLastOverlayData());
        eslProperties.addESLProperty(itemPropertyService.getProperty("PLBARCODE").getId(), eslEntity.getBarcode().getBarcode());
        eslProperties.addESLProperty(itemPropertyService.getProperty("PLBATTERYSTATUS").getId(), String.valueOf(eslEntity.getBatteryState().getId()));
        eslProperties.addESLProperty(itemPropertyService.getProperty("PRELOADED").getId(), eslEntity.getPreloaded().toString());
        eslProperties.addESLProperty(itemPropertyService.getProperty("LASTTRXRESPONSELIST").getId(), eslEntity.getLastTrxList());
        eslProperties.addESLProperty(itemPropertyService.getProperty("ACCESS_CODE").getId(), ObjectUtils.toString(eslEntity.getAccessCode(), ""));
        eslProperties.addESLProperty(itemPropertyService.getProperty("ACCESS_CODE_RELEASED").getId(), Boolean.toString(eslEntity.isAccessCodeReleased()));
        eslProperties.addESLProperty(itemPropertyService.getProperty("KEYCODESTATUS").getId(), Byte.toString(eslEntity.getKeycodeStatus()));
        // The location property is first added with a null value; the label's current stored
        // properties are added afterwards.
        eslProperties.addESLProperty(itemPropertyService.getProperty(SystemDefinedItemProperty.PL_LOCATION).getId(), null);
        try {
            // Each stored property name is resolved through the item property service before it is
            // added.
            eslEntity.getCurrentEslProperties().forEach((k, v) -> {
                eslProperties.addESLProperty(itemPropertyService.getProperty(k).getId(), v);
            });
        } catch (NullPointerException e) {
            // A NullPointerException while adding stored properties is logged, and the properties
            // added before it stay in the result.
            log.error("E42277 : {} The key from pricerlabel_properties does probably not exist as item property ", barcode, e);
        }
        return eslProperties;
	}

	public void setStoreKeyCode(String receivedKeyCode) {
		// The received code is stored with a "0x" prefix, the form getStoreKeyCode strips before
		// parsing it as hex.
		systemParameters.update(SystemParameters.STORE_KEY_CODE, "0x" + receivedKeyCode);
	}

	public ArrayList<IRKey> getLinkedIRKeys() {
		ArrayList<IRKey> result = new ArrayList<IRKey>();
		IConnection dbCon = null;
		ResultSet rs = null;
		IPreparedStatement stmt = null;

		try {
			dbCon = dbFactory.createConnection();

			// Here the type list holds the drivers that do have the IR key feature, the opposite
			// selection to processAllLinks and getLinkInfos.
			String irIds = deviceCapabilityReader.getAllDeviceCapabilities().stream()
					.map(DeviceCapabilities::getDefaultDriver)
					.filter(type -> type.hasFeature(EslFeature.IR_KEY, null))
					.map(type -> Integer.toString(type.getType()))
                    .collect(Collectors.joining(","));
			stmt = dbFactory.createPreparedStatement("SELECT PLBARCODE, PLSTATE FROM PRICERLABEL, ECLINK WHERE "
					+ "PRICERLABEL.PLID = ECLINK.LINPLIDREF AND PRICERLABEL.PLTYPEIDREF IN (" + irIds + ")", dbCon);
			rs = stmt.executeQuery();
			IRKey irKey;
			String strValue;
			String plState;
			while (rs.next()) {
				irKey = new IRKey();
				strValue = rs.getString(1);
				plState = rs.getString(2);
				irKey.setBarcode(strValue);
				// Only PLSTATE "0" is reported as "OK"; every other state is "NOT OK". One IRKey
				// is produced per link row.
				if(plState.equals("0")){
					irKey.setState("OK");
				}
				else{
					irKey.setState("NOT OK");
				}
				result.add(irKey);
			}



		} catch (SQLException sqle) {
			log.error("E42279 : Error occurred in PLDBManager in getAllLinkedIRKeyList {}", sqle.getMessage());
		} finally {
			closeResources(rs, stmt, null, dbCon);
		}
		return result;
	}

	/**
	 * Immutable value holding one link's barcode, item and order; equality and hash code use all
	 * three fields.
	 */
	public static class LinkInfo {
		private final ValidESLBarcode barcode;
		private final ValidItemId itemId;
		private final Integer linkOrder;

		@ConstructorProperties({"barcode", "itemId", "linkOrder"})
		public LinkInfo(final ValidESLBarcode barcode, final ValidItemId itemId, final Integer linkOrder) {
			this.barcode = barcode;
			this.itemId = itemId;
			this.linkOrder = linkOrder;
		}

		public ValidESLBarcode getBarcode() {
			return barcode;
		}

		public ValidItemId getItemId() {
			return itemId;
		}

		public Integer getLinkOrder() {
			return linkOrder;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this) return true;
			if (!(o instanceof LinkInfo)) return false;
			final LinkInfo other = (LinkInfo) o;
			// canEqual keeps equals symmetric when a subclass narrows what it can equal.
			if (!other.canEqual((Object) this)) return false;
			final Object this$barcode = this.getBarcode(), other$barcode = other.getBarcode();
			if (this$barcode == null ? other$barcode != null : !this$barcode.equals(other$barcode)) return false;
			final Object this$itemId = this.getItemId(), other$itemId = other.getItemId();
			if (this$itemId == null ? other$itemId != null : !this$itemId.equals(other$itemId)) return false;
			final Object this$linkOrder = this.getLinkOrder(), other$linkOrder = other.getLinkOrder();
			if (this$linkOrder == null ? other$linkOrder != null : !this$linkOrder.equals(other$linkOrder)) return false;
			return true;
		}

		protected boolean canEqual(final Object other) {
			return other instanceof LinkInfo;
		}

		@Override
		public int hashCode() {
			// Each field folds into the hash as result * 59 plus its own hash, with 43 standing in
			// for a null field.
			final int PRIME = 59;
			int result = 1;
			final Object $barcode = this.getBarcode();
			result = result * PRIME + ($barcode == null ? 43 : $barcode.hashCode());
			final Object $itemId = this.getItemId();
			result = result * PRIME + ($itemId == null ? 43 : $itemId.hashCode());
			final Object $linkOrder = this.getLinkOrder();
			result = result * PRIME + ($linkOrder == null ? 43 : $linkOrder.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "PLDBManager.LinkInfo(barcode=" + this.getBarcode() + ", itemId=" + this.getItemId()
					+ ", linkOrder=" + this.getLinkOrder() + ")";
		}
	}

	public List<LinkInfo> getLinkInfos(final int offset, final int limit) {
		final List<LinkInfo> linkInfos = new ArrayList<>();
		// Only labels whose default driver lacks the IR key feature are listed.
		final String irIds = deviceCapabilityReader.getAllDeviceCapabilities().stream()
				.map(DeviceCapabilities::getDefaultDriver)
				.filter(type -> !type.hasFeature(EslFeature.IR_KEY, null))
				.map(type -> Integer.toString(type.getType()))
				.collect(Collectors.joining(","));
		try (QueryExecutor qe = new QueryExecutor()) {
			// Offset and limit page through PRICERLABEL rows before the join and type filter, so a
			// page can hold more or fewer links than limit; labels without links or of other types
			// add none.
			final String sql = "SELECT P.PLBARCODE, L.LINITEMIDREF, L.LINK_ORDER " +
				"FROM (SELECT * FROM PRICERLABEL LIMIT " + offset + "," + limit + ") AS P, " +
				"ECLINK L " +
				"WHERE P.PLID = L.LINPLIDREF " +
				"AND P.PLTYPEIDREF in (" + irIds + ") " +
				"ORDER BY P.PLBARCODE, L.ID";
			ResultSet rs = qe.executeQuery(sql);
			while (rs.next()) {
				try {
					final ValidESLBarcode barcode = new ValidESLBarcode(rs.getString("PLBARCODE"));
					final ValidItemId itemId = new ValidItemId(rs.getString("LINITEMIDREF"));
					final Integer linkOrder = rs.getInt("L.LINK_ORDER");
					linkInfos.add(new LinkInfo(barcode, itemId, linkOrder));
				} catch (InvalidBarcodeException ignored) {}
			}
		} catch (SQLException sqle) {
			log.error("E43864 : Problem getting all linked ESLs {}", sqle.getMessage(), sqle);
		}
		return linkInfos;
	}

	public Integer getUnlinkedAccessCode(ValidESLBarcode barcode) {
		// Null when the barcode has no unlinked record or the query fails.
		final String sql = "Select access_code from pricerlabel_unlinked where plbarcode = '" + barcode.getBarcode() + "'";
		Integer result = null;
		try (QueryExecutor exe = new QueryExecutor()) {
			ResultSet rs = exe.executeQuery(sql);
			if (rs.next()) {
				// getInt returns 0 when the stored access code is SQL NULL.
				result = rs.getInt("ACCESS_CODE");
				return result;
			}
		} catch (SQLException sqle) {
			log.warn("L67314 : Exception in PLDBManager when fetching access_code, barcode {}, message: {}", barcode, sqle.getMessage(), sqle);
			return null;
		}
		return result;
	}

	public Collection<ValidESLBarcode> getUnlinkedBarcodes() {

		final String sql = "Select plbarcode from pricerlabel_unlinked";
		Collection<ValidESLBarcode> barcodes = new ArrayList<>();
		IConnection dbCon = null;
		IPreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			dbCon = dbFactory.createConnection();
			stmt = dbFactory.createPreparedStatement(sql, dbCon);
			rs = stmt.executeQuery();
			// A null result set gives an empty collection.
			if (rs == null) {
				return barcodes;
			}
			while (rs.next()) {
				try {
					final ValidESLBarcode barcode = new ValidESLBarcode(rs.getString("PLBARCODE"));
					barcodes.add(barcode);
				} catch (InvalidBarcodeException e) {
					log.error("E44050 : Unable to parse barcode, ignoring: {}", rs.getString("PLBARCODE"), e);
				}
			}
		} catch (SQLException sqle) {
			log.error("E43963 : Failed to fetch unlinked labels", sqle);
			return barcodes;
		} finally {
			closeResources(rs, stmt, null, dbCon);
		}
		return barcodes;
	}

    public void saveLoadedViews(final ValidESLBarcode barcode, final ViewList views) {
		if (views == null) {
			return;
		}

		// Makes the loaded views table match the new list: views no longer in it are deleted, and
		// the primary view is inserted if it was not stored before.
		String getString = "SELECT ECVIEW_ID FROM ECLOADEDVIEWS WHERE PLID="
				+ barcode.getPLId() + ";";
		String removeString = "not set yet";
		String insertString = "not set yet";

		Statement statement = null;
		Statement removestatement = null;
		ResultSet rs = null;
		Connection con = null;

		try {
			con = DBConnectionManager.getSingleton().getConnection();
			statement = con.createStatement();
			rs = statement.executeQuery(getString);
			Set<Integer> viewIds = new HashSet<>();
			// The ids stored before the delete decide whether the primary view still needs
			// inserting.
			while (rs.next()) {
				viewIds.add(rs.getInt("ECVIEW_ID"));
			}

			// Example: stored {3, 5}, new views {5, 8} with primary 8 removes 3 and inserts 8,
			// leaving {5, 8}. Views other than the primary are never inserted here, only kept.
			String viewIdString = views.getAllViews().stream()
					.map(v -> String.valueOf(v.getId().getId()))
					.collect(Collectors.joining(","));

			// An empty view list skips the delete, so the stored views are left in place.
			if (!Strings.isNullOrEmpty(viewIdString)) {
				removestatement = con.createStatement();
				removeString = "DELETE FROM ECLOADEDVIEWS WHERE PLID = "
						+ barcode.getPLId() + " AND ECVIEW_ID NOT IN ("
						+ viewIdString + ");";
				removestatement.executeUpdate(removeString);
			}

			final ESLView primaryView = views.getPrimaryView();
			// The SQL texts stay "not set yet" unless reached, so the error log shows which
			// statements actually ran.
			if (!viewIds.contains(primaryView.getId().getId())) {
				insertString = "INSERT INTO ECLOADEDVIEWS SET plID="
						+ String.valueOf(barcode.getPLId()) + ","
						+ "ECVIEW_ID='" + primaryView.getId().getId() + "';";
				statement.executeUpdate(insertString);
			}
		} catch (SQLException sqle) {
			log.error("E42204 : Error in inserting views in loadedviews table e.msg: {}: sql: {}, {}, {}", sqle.getMessage(), getString, removeString, insertString, sqle);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (statement != null)
					statement.close();
				if (removestatement != null)
					removestatement.close();
			} catch (SQLException err) {
				log.error("E42205 : Exception in PLDBManager closing resultset {}", err.getMessage());
			}
			// The connection goes back to the pool even when a close above failed.
			DBConnectionManager.getSingleton().freeConnection(con);
		}
	}

	/**
	 * Removes old status history entries
	 * @param days - amount of days that should be preserved in the history
	 */
	public void deleteStatusHistory(final int days) {
		// Keeps rows dated within the last days days. Example: days 30 deletes every row dated
		// before today minus 30 days.
		final String deleteStatusHistorySql = "DELETE FROM ESL_STATUS_HISTORY WHERE (DATE < DATE_ADD(CURDATE(),INTERVAL ? DAY))";
		IConnection dbCon = null;
		IPreparedStatement preparedStatement = null;
		try {
			dbCon = dbFactory.createConnection();
			preparedStatement = dbFactory.createPreparedStatement(deleteStatusHistorySql, dbCon);
			preparedStatement.setInt(1, -1*days);
			preparedStatement.executeUpdate();
		} catch (SQLException sqle) {
			log.error("E43835 : Exception delete  ESL_STATUS_HISTORY {}", sqle.getMessage());
		} finally {
			closeResources(null, preparedStatement, null, dbCon);
		}
	}

	public void deleteStatusHistoryForLabel(final ValidESLBarcode barcode, QueryExecutor qE) throws SQLException {
		if (qE == null) {
			throw new IllegalStateException("QueryExecutor must be supplied and managed.");
		}
		// Runs on the caller's executor, which must be supplied.
		qE.executeUpdate("DELETE FROM ESL_STATUS_HISTORY WHERE PLBARCODE = '" + barcode.getBarcode() + "';");
	}

	public void deleteLabel(final QueryExecutor qE, final ValidESLBarcode barcode) throws SQLException {
		if (qE == null) {
			throw new IllegalStateException("QueryExecutor must be supplied and managed.");
		}
		// Roam info is removed first, then the label row, then its status history, all on the
		// caller's executor; links are deleted separately by deleteLinksForLabel.
		qE.executeUpdate("DELETE FROM PLROAMINFO WHERE PLBARCODE='" + barcode.getBarcode() + "';");
		qE.executeUpdate("DELETE FROM PRICERLABEL WHERE PLBARCODE='" + barcode.getBarcode() + "';");
		deleteStatusHistoryForLabel(barcode, qE);
	}

	public void deleteLinksForLabel(final QueryExecutor qE, final ValidESLBarcode barcode) throws SQLException {
		// Unlike the other delete helpers, this one has no check for a missing executor.
		qE.executeUpdate("DELETE FROM ECLINK WHERE LINPLIDREF = " + barcode.getPLId());
	}

	public boolean removeGhostEntries(final Connection connection, final ValidESLBarcode barcode, final DeviceCapabilityReaderInternal deviceCapabilityService) throws SQLException {
		boolean ghostEntryRemoved = false;
		// A label counts as a ghost when no PRICERLABEL row has its PLID; only then are leftover
		// rows in other tables removed.
		final String getPL = "SELECT COUNT(*) FROM PRICERLABEL WHERE plId = " + barcode.getPLId();

		final QueryExecutor qE = new QueryExecutor(connection);
		// The executor wraps the caller's connection and is never closed here, so the caller keeps
		// control of the connection.
		boolean isGhost = qE.executeIntQuery(getPL) > 0 ? false : true;

		if (!isGhost) {
			return ghostEntryRemoved;
		}

		// The default driver decides which register tables may hold rows for this label.
		final EslDriverType driverType = deviceCapabilityService.getDefaultDriver(barcode);

		ghostEntryRemoved |= deleteGhostRows("DELETE FROM EClink WHERE LINPLIDREF = " + barcode.getPLId(), barcode, "link", qE);

		// D1 and DM register rows are removed only for drivers with the matching feature.
		if (driverType.hasFeature(EslFeature.D1, null)) {
			ghostEntryRemoved |= deleteGhostRows("DELETE FROM d1plregister WHERE REGPLIDREF = " + barcode.getPLId(), barcode, "d1plregister", qE);
		}

		if (driverType.hasFeature(EslFeature.DM, null)) {
			ghostEntryRemoved |= deleteGhostRows("DELETE FROM dmplregister WHERE REGPLIDREF = " + barcode.getPLId(), barcode, "dmplregister", qE);
		}

		// Each delete's result is OR-ed in, so the method returns true if any table had rows for
		// the ghost label.
		ghostEntryRemoved |= deleteGhostRows("DELETE FROM ecloadedviews WHERE PLID = " + barcode.getPLId(), barcode, "loadedviews", qE);

		ghostEntryRemoved |= deleteGhostRows("DELETE FROM plroaminfo WHERE PLBARCODE = '" + barcode.getBarcode() + "'", barcode, "plroaminfo", qE);

		return ghostEntryRemoved;
	}

	private boolean deleteGhostRows(final String sql, final ValidESLBarcode barcode, final String fromTable, final QueryExecutor qeD) throws SQLException {
		boolean ghostEntryRemoved = false;
		// Logs a warning naming the table when at least one row was deleted.
		final int rowsDeleted = qeD.executeUpdate(sql);

		if (rowsDeleted > 0) {
			log.warn("W44108 : Ghost label found in {} table and removed for barcode: {}", fromTable, barcode);
			ghostEntryRemoved = true;
		}
		return ghostEntryRemoved;
	}

	/**
	 * Returns true if a particular model is linked (in use) by any PL.
	 *
	 * @param model ConfigId
	 * @return true if a particular model is linked (in use) by any PL.
	 */
	public boolean isModelInUse(final ConfigId model) {
		int count;
		try (QueryExecutor qExe = new QueryExecutor()) {
			// Any link with the model counts as in use; an SQL error is also reported as in use.
			count = qExe.executeIntQuery("SELECT COUNT(ECMODEL_ID) FROM ECLINK WHERE ECMODEL_ID = " + model.getId());
		} catch (SQLException e) {
			log.error("L65223 : SQL error while checking db for ESLMODEL in use, ie has linked ESLs, model: {}", model);
			return true;
		}
		return count > 0;
	}

	/**
	 * Returns true if a particular PLTYPE is linked (in use) by any PL.
	 *
	 * @param plTypeId PLTYPE
	 * @return true if a particular PLTYPE is linked (in use) by any PL.
	 */
	public boolean isLabelTypeInUse(int plTypeId) {
		int count;
		try (QueryExecutor qExe = new QueryExecutor()) {
			// Counts label rows of the type whether or not they are linked; an SQL error is
			// reported as in use.
			count = qExe.executeIntQuery("SELECT COUNT(*) FROM `pricerlabel` WHERE `PLTYPEIDREF` = " + plTypeId);
		} catch (SQLException e) {
			log.error("L65225 : SQL error while checking db for PLTYPE in use, ie has linked ESLs, typeid: {}", plTypeId);
			return true;
		}
		return count > 0;
	}

	public boolean hasTimedUpdateBusters() {
		try (QueryExecutor qExe = new QueryExecutor()) {
			// Any label of these types gives true at once; the first executor is closed before the
			// barcode check opens another.
			int count = qExe.executeIntQuery("SELECT COUNT(*) FROM `pricerlabel` WHERE PLTYPEIDREF=1275 " +
					"OR PLTYPEIDREF=1276 OR PLTYPEIDREF=1277 OR PLTYPEIDREF=1300 OR " +
					"PLTYPEIDREF=1303 OR PLTYPEIDREF=1307 OR PLTYPEIDREF=1320");

			if (count > 0) {
				return true;
			}
		} catch (SQLException e) {
			log.error("L67382 : SQL error while checking for timedUpdateBustersExists, message: {}", e.getMessage(), e);
			return true;
		}

		// For these label types the barcode digit at position 4 decides whether the label counts
		QueryExecutor barcodeQuery = new QueryExecutor();
		try {
			ResultSet rs = barcodeQuery.executeQuery("SELECT * FROM `pricerlabel` WHERE PLTYPEIDREF=1302 OR PLTYPEIDREF=1309");
			while (rs.next()) {
				// A character at that position that is not a digit makes parseInt throw
				// NumberFormatException, which is not caught here.
				int digit = Integer.parseInt(rs.getString("PLBARCODE").substring(4, 5));
				if (digit == 0 || digit == 9 || digit == 1) {
					return true;
				}
			}
			return false;
		} catch (SQLException e) {
			log.error("L67383 : SQL error while checking for timedUpdateBustersExists, message: {}", e.getMessage(), e);
			return true;
		} finally {
			// The executor is closed on every return path, including the early returns inside the
			// loop.
			barcodeQuery.close();
		}
	}

	public Map<Integer, LinkProperties> getLinkPropertiesByOrder(ValidESLBarcode barcode) {
		// Keyed by link order; Collectors.toMap throws IllegalStateException if two links of the
		// label share an order.
		return linkPropertyService.getLinks(barcode).stream()
				.collect(Collectors.toMap(LinkEntity::getLinkOrder, this::toLinkProperties));
	}

	public List<ValidESLBarcode> getBarcodesForAudit() {
		// Selects types whose default driver has a segment or DM display.
		final String eDriverType = deviceCapabilityReader.getAllDeviceCapabilities().stream()
				.filter(d -> d.getDefaultDriver().getDisplayType() == EslDisplayType.SEGMENT || d.getDefaultDriver().getDisplayType() == EslDisplayType.DM)
				.map(d -> Integer.toString(d.getDefaultDriver().getType()))
				.collect(Collectors.joining(", "));

		// Only linked labels in PLSTATE 0 are returned, once per link row.
		final String sql = "SELECT PLBARCODE FROM PRICERLABEL, ECLINK " +
				"WHERE ECLINK.LINPLIDREF = PRICERLABEL.PLID " +
				"AND PLSTATE = 0 AND PRICERLABEL.PLTYPEIDREF IN ( " + eDriverType + " )";
		List<ValidESLBarcode> barcodeList = new ArrayList<>();
		IConnection dbCon = null;
		ResultSet rs = null;
		IStatement stmt = null;
		try {
			dbCon = dbFactory.createConnection();
			stmt = dbFactory.createStatement(dbCon);
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				try {
					final ValidESLBarcode barcode = new ValidESLBarcode(rs.getString(1));
					barcodeList.add(barcode);
				} catch (InvalidBarcodeException e) {
					log.error("E44036 : Internal error, read a barcode from the database that is not considered valid, barcode read: {}. Message: {}", rs.getString(1), e.getMessage(), e);
				}
			}
		} catch (SQLException sqle) {
			log.error("E43771 : Exception occured in getPLsForAudit Method {}", sqle.getMessage());
		} finally {
			closeResources(rs, stmt, null, dbCon);
		}
		return barcodeList;
	}
	private LinkProperties toLinkProperties(final LinkEntity e) {
		// Property names unknown to the item property service are dropped. Collectors.toMap
		// rejects null values, so a stored property with a null value makes this throw.
		Map<ItemPropertyId, String> map = e.getLinkProperties().entrySet().stream()
				.filter(entry -> itemPropertyService.getProperty(entry.getKey()) != null)
				.collect(Collectors.toMap(entry -> itemPropertyService.getProperty(entry.getKey()).getId(), Map.Entry::getValue));
		// Make sure the facings property is present in the map, with a null value if absent.
		if (!map.containsKey(itemPropertyService.getProperty(SystemDefinedItemProperty.FACINGS).getId())) {
			map.put(itemPropertyService.getProperty(SystemDefinedItemProperty.FACINGS).getId(), null);
		}
		return new LinkProperties(map);
	}

	private LinkProperties loadLinkProperties(final Connection conn, int linkId){
		// Reads the stored properties of one link id and returns them keyed by item property id;
		// an SQL error is logged and the properties read so far are returned.
		final String sql = "SELECT * FROM eclink_properties ep WHERE ep.eclink_id=" + linkId;
		QueryExecutor qE = new QueryExecutor(conn);
		Map<ItemPropertyId, String> rv = new HashMap<>();
		try(ResultSet rs = qE.executeQuery(sql)) {
			while(rs.next()) {
				String key = rs.getString("PROPERTY_NAME");
				String value = rs.getString("VALUE");
				// Each stored name is resolved through the item property service before it is used
				// as a key.
				rv.put(itemPropertyService.getProperty(key).getId(), value);
			}
		} catch (SQLException e) {
			log.error("L44513 : SQL exception when getting link properties.", e);
		} finally {
			// Closed only when this method created the executor's connection; a supplied
			// connection stays open for the caller.
			if (conn == null) {
				qE.close();
			}
		}
		return new LinkProperties(rv);
	}

	/**
	 * Close database resources
	 *
	 * @param rs
	 *            ResultSet to close
	 * @param pstmt
	 *            PreparedStatement to close
	 * @param stmt
	 *            Statement to close
	 */
	protected void closeResources(ResultSet rs, IStatement pstmt, Statement stmt, IConnection conn) {
		// Each resource is closed in its own try, so one failure does not stop the others from
		// closing.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException sqle) {
			// If problems occur here we can't help it.
			log.error("L46299 : Error occurred when closing resultset", sqle);
		}
		try {
			if (pstmt != null) {
				pstmt.close();
			}
		} catch (SQLException sqle) {
			// If problems occur here we can't help it.
			log.error("L46300 : Error occurred when closing statement: {}", sqle);
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException sqle) {
			// If problems occur here we can't help it.
			log.debug("L46301 : Error occurred when closing prepared statement", sqle);
		}

		// The connection is handed back to the factory last, after its result set and statements
		// are closed.
		dbFactory.freeConnection(conn);
	}


}
