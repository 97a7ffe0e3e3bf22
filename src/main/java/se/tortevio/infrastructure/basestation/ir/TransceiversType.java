package se.tortevio.infrastructure.basestation.ir;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.infra.TransceiverTypeDAO;
import se.tortevio.jpa.entity.infra.TransceiverType;
import se.tortevio.jpa.exception.PricerNoResultException;

@Repository("TransceiversType")
public class TransceiversType extends TransactionBaseImpl {

    private static final Logger log = LogManager.getLogger(TransceiversType.class);

    public static final String UNKNOWN_TYPE = "UNKNOWN";

    TransceiverTypeDAO transceiverTypeDAO = new TransceiverTypeDAO();

    /**
     * Returns the fallback type "0000"/UNKNOWN/"TRX50" when no code can be extracted or the DAO
     * throws PricerNoResultException. The transaction is ended in finally, even on other
     * exceptions. id must not be null, because trim() is called on it.
     */
    public TransceiverType findTransceiverType(String id) {
        try {
            requireTransaction();

            String type = extractTypeCode(id);
            try {
                if (!type.isEmpty()) {
                    return transceiverTypeDAO.find(type, true);
                }
            } catch (PricerNoResultException e) {
                log.warn("W90114 : problem with fetching the transceiver type" + e.getMessage());
            }

            return new TransceiverType("0000", UNKNOWN_TYPE, "TRX50");
        } finally {
            endTransaction();
        }
    }

    /**
     * Extracts the type code of a TRX id: the four characters before the last character of the trimmed id.
     * 
     * @param id ID of a TRX.
     * @return The four character type code, or an empty string if the id is too short
     */
    private String extractTypeCode(String id) {
        String trimId = id.trim();

        String type = "";

        if (trimId.length() > 4)
            type = trimId.substring(trimId.length() - 5, trimId.length() - 1);

        return type;
    }

}
