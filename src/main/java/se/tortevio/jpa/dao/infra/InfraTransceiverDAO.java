/*
 * DAO for Transceiver entities that lists the transceivers of a base station by bsName, looks one
 * up by hwid, and flushes pending changes on demand.
 */
package se.tortevio.jpa.dao.infra;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.exception.PricerMultipleResultException;

public class InfraTransceiverDAO
extends PricerDAOBase<Transceiver>
{
    private static final Logger log = LogManager.getLogger(InfraTransceiverDAO.class);

    public InfraTransceiverDAO() {
        super(Transceiver.class);
    }

    public List<Transceiver> getAllforBS(String bsName) {
        return getAll(
                "TransceiverQueries.FindAllForBs", "bsName", bsName);
    }

    /**
     * Several rows for one hwid are logged and reported as null; the finally block calls
     * releaseEntityManager after every lookup, whether it returns a row, returns null or throws.
     */
    public Transceiver getTrxByHwId(String hwId) {
        try {
            return getSingleResult("TransceiverQueries.FindByHwid", "hwid", hwId);
        }
        catch (PricerMultipleResultException e) {
            log.error("L52130 : failed to get transceiver.", e);
            return null;
        }
        finally {
            releaseEntityManager();
        }
    }

    /**
     * Writes the entity manager's pending changes to the database without committing them.
     */
    public void flush() {
        getEntityManager().flush();
    }
}
