/*
 * Service front for ESL subset counts and listings that delegates to the injected database manager
 * and turns each SQLException into a logged PricerRuntimeException.
 */
package se.tortevio.pricerlabel;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Implementation of {@link ESLSubsetService}.
 */
@Service(value = "ESLSubsetService")
public class ESLSubsetServiceImpl implements ESLSubsetServiceInternal {

    private static final Logger logger = LogManager.getLogger(ESLSubsetServiceImpl.class);

    private final ESLSubsetServiceDBManager dbManager;

    @Autowired
    public ESLSubsetServiceImpl(ESLSubsetServiceDBManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public int getNof(ESLSubset subset) {
        try {
            // The count always excludes ESLs waiting for update, unlike getSubset, where the
            // caller's manualRefresh flag decides.
            return dbManager.countSubset(subset, false);
        } catch (SQLException e) {
            logger.error("E44013 : SQL error: " + e.getMessage(), e);
            // The SQLException is kept as cause so its stack trace survives the wrap.
            throw new PricerRuntimeException("SQL error: " + e.getMessage(), e);
        }
    }

    @Override
    public List<ValidESLBarcode> getSubset(final Limit limit, final ESLSubset subset, boolean manualRefresh) {

        // A null subset is rejected before any query, because the manager builds its SQL by
        // calling methods on the subset and would otherwise fail with a NullPointerException.
        if (subset == null) {
            logger.error("L66022 : Subset must be specified");
            throw new IllegalArgumentException("Subset must be specified");
        }

        try {
            // manualRefresh is passed through as includeWaitingForUpdate.
            return dbManager.querySubset(limit, subset, manualRefresh);
        } catch (SQLException e) {
            logger.error("E44015 : SQL error: " + e.getMessage(), e);
            throw new PricerRuntimeException("SQL error: " + e.getMessage(), e);
        }
    }
}
