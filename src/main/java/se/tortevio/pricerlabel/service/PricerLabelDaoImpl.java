/*
 * Reads and writes electronic shelf label records, their status history, dirty flags and
 * properties, by two routes: Spring repository calls inside @Transactional methods, and hand-built
 * SQL run through QueryExecutor on a JDBC Connection the caller supplies. The Connection-based
 * methods work inside the caller's own connection, while the repository methods use the Spring
 * transaction. The repository-backed writers merge, persist, save, update, insert and attach each
 * send one entity field, keyed by the barcode string, and return the same entity unchanged. SQL
 * failures on the Connection route are logged and swallowed, so callers get no signal that a write
 * failed.
 */
package se.tortevio.pricerlabel.service;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.util.LogUtil;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.converter.BooleanConverter;
import se.tortevio.jpa.converter.ESLBatteryStateConverter;
import se.tortevio.jpa.entity.PricerLabelEntity;
import se.tortevio.jpa.entity.PricerLabelProperty;
import se.tortevio.jpa.repositories.EslDirtyFlagRepository;
import se.tortevio.jpa.repositories.PricerLabelRepository;

@Service("PricerLabelDao")
public class PricerLabelDaoImpl implements PricerLabelDao {

    private static final Logger logger = LogManager.getLogger(PricerLabelDaoImpl.class);

    private final PricerLabelRepository pricerLabelRepository;
    private final ItemPropertyServiceInternal itemPropertyService;
    /**
     * Used only by deleteByBarcode.
     */
    private final EslDirtyFlagRepository eslDirtyFlagRepository;

    @Autowired
    public PricerLabelDaoImpl(final PricerLabelRepository pricerLabelRepository,
                              final ItemPropertyServiceInternal itemPropertyService,
                              final EslDirtyFlagRepository eslDirtyFlagRepository) {
        this.pricerLabelRepository = pricerLabelRepository;
        this.itemPropertyService = itemPropertyService;
        this.eslDirtyFlagRepository = eslDirtyFlagRepository;
    }

    /**
     * Looks the label up by its raw barcode string through the repository's findOne.
     */
    @Override
    @Transactional(readOnly = true)
    public PricerLabelEntity findByBarcode(final ValidESLBarcode barcode) {
        return pricerLabelRepository.findOne(barcode.getBarcode());
    }

    /**
     * Requires a non-null connection and fails fast otherwise. It always returns an entity with
     * the barcode set. When no row matches the label's PLID, the label fields keep their defaults
     * and the property history is an empty set.
     */
    @Override
    public PricerLabelEntity findByConnectionAndBarcode(final Connection con, final ValidESLBarcode barcode) {
        if (con == null) {
            logger.error("L67409 : {} Internal error, should only be used with a connection", barcode);
            throw new IllegalArgumentException("Internal error, should only be used with a connection");
        }

        // The entity is created before the query so that a missing row or an SQLException still
        // yields an entity carrying the barcode.
        PricerLabelEntity resultEntity = new PricerLabelEntity();
        resultEntity.setBarcode(barcode);
        QueryExecutor ex = null;
        try {
            ex = new QueryExecutor(con);
            // The LEFT JOIN gives one row per property with the label columns repeated on each. A
            // label with no properties gives a single row whose property columns are null.
            ResultSet res = ex.executeQuery("SELECT pl.*, plprop.*, plprop.value FROM pricerlabel pl"
                    + " LEFT JOIN pricerlabel_properties plprop ON plprop.barcode=pl.plbarcode WHERE pl.PLID = " + barcode.getPLId() + "");
            // The label columns are the same on every joined row, so only the first row is read
            // for them.
            if (res.next()) {
                resultEntity.setKeycodeStatus(res.getByte("KEYCODESTATUS"));
                resultEntity.setPreloaded(new BooleanConverter().convertToEntityAttribute(res.getString("PRELOADED")));
                resultEntity.setBatteryState(new ESLBatteryStateConverter().convertToEntityAttribute(res.getInt("PLBATTERYSTATUS")));
                // The SQL timestamp is copied into a java.util.Date, and a null column stays null.
                if (res.getTimestamp("PLLOWBATTERYDATE") != null) {
                    resultEntity.setLowBatteryDate(new Date(res.getTimestamp("PLLOWBATTERYDATE").getTime()));
                } else {
                    resultEntity.setLowBatteryDate(null);
                }
                resultEntity.setLastOverlayData(res.getString("PLLASTOVLDATA"));
                resultEntity.setAccessCode(res.getInt("ACCESS_CODE"));
                resultEntity.setPlState(ESLState.getState(res.getInt("PLSTATE")));
                resultEntity.setHomeTrxList(res.getString("HOME_TRX_LIST"));
            }
            // Rewinds so the property loop also sees the first row. This needs a scrollable result
            // set; on a forward-only one, beforeFirst throws SQLException and the catch leaves the
            // property history unset.
            res.beforeFirst();
            Set<PricerLabelProperty> propertySet = new HashSet<>();
            while (res.next()) {
                String propertyName = res.getString("plprop.PROPERTY_NAME");
                // A null property name means the LEFT JOIN found no property. For example, a label
                // with no properties gives one row with a null PROPERTY_NAME, the loop stops at
                // once, and the set stays empty.
                if (propertyName == null) {
                    break;
                }
                // The property's barcode is taken from the argument rather than from the row.
                propertySet.add(new PricerLabelProperty(res.getString("plprop.ID"),
                                                        barcode.getBarcode(),
                                                        propertyName,
                                                        res.getString("plprop.VALUE"),
                                                        res.getTimestamp("plprop.DATE_MODIFIED"),
                                                        res.getBoolean("plprop.CURRENT")));
            }
            resultEntity.setEslPropertyHistory(propertySet);
        } catch (SQLException e) {
            // The entity is still returned, holding whatever fields were set before the failure.
            logger.error("L67404 : {} Unable to read properties from db, using empty properties as fallback, message: {}", barcode, e.getMessage());
        } finally {
            // ex stays null if construction failed, so it is checked before cleanup.
            if (ex != null) {
                ex.closeResultSetAndStatement();
            }
        }
        return resultEntity;
    }

    @Transactional
    @Override
    public void removeByBarcode(final ValidESLBarcode barcode) {
        // Does not delete the label row; it only calls the repository's setAccessCodeReleased for
        // the barcode string.
        pricerLabelRepository.setAccessCodeReleased(barcode.getBarcode());
    }

    /**
     * Writes the keycode status with the byte's decimal value, so status 3 becomes "keycodestatus=
     * 3". Errors are logged and not rethrown.
     */
    @Override
    public void setStatusByBarcode(final Connection con, final ValidESLBarcode barcode, final byte status){
        String sql = "UPDATE PRICERLABEL SET keycodestatus= " + status + " where plbarcode='" + barcode.getBarcode() + "'";
        QueryExecutor ex = new QueryExecutor(con);
        try {
            ex.executeUpdate(sql);
        } catch (SQLException e) {
            logger.error("E42822 : " + "Exception in updateKeyCodeStatus " + e.getMessage(), e);
        } finally {
            // ex.close() runs only when no connection was passed in; a caller's connection is left
            // as it is.
            if (con == null) {
                ex.close();
            }
        }
    }

    @Override
    public void store(final Connection con, final PricerLabelEntity entity) {
        // Persists only the keycode status; the entity's other fields are ignored here.
        setStatusByBarcode(con, entity.getBarcode(), entity.getKeycodeStatus());
    }

    @Transactional
    @Override
    public PricerLabelEntity merge(final PricerLabelEntity entity) {
        pricerLabelRepository.saveKeyCodeStatus(entity.getKeycodeStatus(), entity.getBarcode().getBarcode());
        return entity;
    }

    @Transactional
    @Override
    public PricerLabelEntity persist(final PricerLabelEntity entity) {
        pricerLabelRepository.savePreloaded(entity.getPreloaded(), entity.getBarcode().getBarcode());
        return entity;
    }

    @Override
    public boolean isAvailable() {
        // True when isAnyEslPreloaded(true) returns a positive count.
        return pricerLabelRepository.isAnyEslPreloaded(true) > 0;
    }

    @Transactional
    @Override
    public PricerLabelEntity save(final PricerLabelEntity entity) {
        pricerLabelRepository.saveEslBatteryState(entity.getBatteryState(), entity.getBarcode().getBarcode());
        return entity;
    }

    @Transactional
    @Override
    public PricerLabelEntity update(final PricerLabelEntity entity) {
        pricerLabelRepository.saveEslLowBatteryDate(entity.getLowBatteryDate(), entity.getBarcode().getBarcode());
        return entity;
    }

    @Transactional
    @Override
    public PricerLabelEntity insert(final PricerLabelEntity entity) {
        pricerLabelRepository.saveLastOverlayData(entity.getLastOverlayData(), entity.getBarcode().getBarcode());
        return entity;
    }

    @Transactional
    @Override
    public PricerLabelEntity attach(final PricerLabelEntity entity) {
        pricerLabelRepository.saveAccessCode(entity.getAccessCode(), entity.getBarcode().getBarcode());
        return entity;
    }

    /**
     * With isUpdate true, it inserts a history row for today or, on a duplicate key, overwrites
     * its STATE using MySQL's ON DUPLICATE KEY UPDATE. With isUpdate false, it only updates
     * existing rows: all rows for the barcode when the state is OK, otherwise only today's row.
     * Failures are logged and dropped.
     */
    @Override
    public void storeWithFlag(final Connection con, final PricerLabelEntity entity, final boolean isUpdate) {
        // The date is formatted as yyyy-MM-dd in the JVM's default time zone and must match the
        // DATE values already stored.
        final String currentDate = currentDateString();
        QueryExecutor ex = new QueryExecutor(con);
        try {
            if (isUpdate) {
                ex.executeUpdate("INSERT INTO ESL_STATUS_HISTORY (PLBARCODE, DATE, STATE) VALUES ( '" + entity.getBarcode().getBarcode() + "','"
                        + currentDate + "', " + entity.getPlState().getId() + ")" + " ON DUPLICATE KEY UPDATE STATE="
                        + entity.getPlState().getId());
            } else {
                // For example, setting OK with isUpdate false rewrites the STATE of every history
                // row of the barcode, not just today's.
                if (entity.getPlState() == ESLState.OK){
                    ex.executeUpdate("UPDATE ESL_STATUS_HISTORY SET STATE=" + entity.getPlState().getId() + " WHERE PLBARCODE='" + entity.getBarcode().getBarcode() + "'");
                } else {
                    ex.executeUpdate("UPDATE ESL_STATUS_HISTORY SET STATE=" + entity.getPlState().getId() + " WHERE PLBARCODE='" + entity.getBarcode().getBarcode() + "' AND DATE='" + currentDate + "'");
                }
            }
        } catch (SQLException e) {
            logger.error("L67407 : {} Database error, unable to update state", entity.getBarcode());
        }
    }

    /**
     * Updates PLSTATE in PRICERLABEL to the entity's state id. A null entity or connection is
     * logged with a stack trace and rejected with IllegalArgumentException before any SQL runs.
     */
    @Override
    public void saveWithConnection(final Connection con, final PricerLabelEntity entity) {
        if (entity == null) {
            logger.error("E44051 : Internal error, trying to write state, but state == null, Stacktrace:\n" + LogUtil.getCurrentStackTrace());
            throw new IllegalArgumentException("Internal error, trying to write state, but state == null");
        }
        if (con == null) {
            logger.error("E67406 : Internal error, trying to write state, but con not set, Stacktrace:\n" + LogUtil.getCurrentStackTrace());
            throw new IllegalArgumentException("Internal error, trying to write state, but con not set");
        }

        try {
            QueryExecutor ex = new QueryExecutor(con);
            ex.executeUpdate("UPDATE PRICERLABEL SET PLSTATE=" + entity.getPlState().getId() + " WHERE PLBARCODE=\"" +
                    entity.getBarcode().getBarcode() + "\";");
        } catch (SQLException e) {
            logger.error("L67408 : {} Database error, unable to update esl history", entity.getBarcode());
        }
    }

    /**
     * Marks the label FAILED by writing ESLState.FAILED's id into PLSTATE; the row itself is kept.
     */
    @Override
    public void removeWithConnection(final Connection con, final ValidESLBarcode barcode) {
        if (con == null) {
            logger.error("L45145 : Internal error, tried to update ESL state to FAILED, but db connection is null");
            throw new IllegalArgumentException("Internal error, tried to update ESL state to FAILED, but db connection is null");
        }

        try {
            QueryExecutor ex = new QueryExecutor(con);
            ex.executeUpdate("UPDATE PRICERLABEL SET PLSTATE=" + ESLState.FAILED.getId() + " WHERE PLBARCODE=\"" +
                                     barcode.getBarcode() + "\";");
        } catch (SQLException e) {
            logger.error("L45146 :  {} Database error, unable to update ESL state to FAILED", barcode.getBarcode());
        }
    }


    @Transactional
    @Override
    public void putProperties(final ValidESLBarcode barcode, final Map<String, String> properties) {
        // The label must already exist, since the result of findOne is used without a null check.
        // Changes made by updateCurrentEslProperties happen inside this transaction.
        PricerLabelEntity pricerLabelEntity = pricerLabelRepository.findOne(barcode.getBarcode());
        pricerLabelEntity.updateCurrentEslProperties(properties, itemPropertyService);
    }

    /**
     * A new formatter is made per call, so no SimpleDateFormat instance is shared between threads.
     */
    private String currentDateString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Transactional
    @Override
    public void deleteByBarcode(final ValidESLBarcode barcode) {
        // The exists check makes a missing dirty flag a no-op. The PRICERLABEL row is not touched.
        if (eslDirtyFlagRepository.exists(barcode.getBarcode())) {
            eslDirtyFlagRepository.delete(barcode.getBarcode());
        }
    }

    @Transactional
    @Override
    public void remove(final PricerLabelEntity entity) {
        // Does not delete anything; it writes the home transceiver list and the full-sweep flag
        // for the barcode.
        pricerLabelRepository.saveHomeTrxList(entity.getHomeTrxList(), entity.isFullSweepRequired(), entity.getBarcode().getBarcode());
    }

}
