/*
 * Handles linking a poster: it looks up the poster's stored configuration and registers the
 * barcode with the poster service, then brings the database record into line before transmitting.
 * A barcode with no record gets a new configuration created, and the command ends FAILED without
 * transmission. A DISCOVERED record is moved to CONNECTED, and any other status is left as is.
 * Database errors also end in FAILED, and only the remaining paths reach PosterCommand.execute.
 */
package se.tortevio.pricerlabel.poster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterStatus;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class LinkCommandPoster extends PosterCommand {
    private static final Logger logger = LogManager.getLogger(LinkCommandPoster.class);

    public LinkCommandPoster(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException {

        PosterConfiguration posterConfiguration = services.getPosterConfigurationService().getPosterConfiguration(request.getBarcode());
        // Registration happens before the checks, so it also takes place on both FAILED paths.
        services.getPosterService().registerPoster(request.getBarcode());
        try {
            if (posterConfiguration == null) {
                PosterConfiguration configuration = new PosterConfiguration(request.getBarcode().getBarcode());
                services.getPosterConfigurationService().createPoster(configuration);
                return CommandState.FAILED;
            } else if (posterConfiguration.getStatus() == PosterStatus.DISCOVERED) {
                posterConfiguration.setStatus(PosterStatus.CONNECTED);

                services.getPosterConfigurationService().updatePoster(posterConfiguration, false);
            }
        } catch (PricerDBException e) {
            logger.error("L52300 : Failed to insert poster configuration", e);
            return CommandState.FAILED;
        }

        return super.execute(request);
    }
}
