/*
 * Adds raw persistence and a lookup by an already validated barcode, which returns the record
 * without deriving its status.
 */
package se.tortevio.poster;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.jpa.exception.PricerDBException;

public interface PosterConfigurationServiceInternal extends PosterConfigurationService {

	void createPoster(PosterConfiguration posterConfiguration) throws PricerDBException;

	PosterConfiguration getPosterConfiguration(ValidESLBarcode barcode);

}
