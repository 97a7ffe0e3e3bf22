/*
 * Adds no behavior: update requests are sent and completed through PosterCommand's inherited
 * execute and handleResponse.
 */
package se.tortevio.pricerlabel.poster;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.pricerlabel.PricerLabel;

public class UpdateCommandPoster extends PosterCommand {

    public UpdateCommandPoster(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }
}
