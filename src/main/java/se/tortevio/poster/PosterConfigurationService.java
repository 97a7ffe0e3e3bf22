/*
 * Declares the public poster configuration operations: creating, reading, updating and deleting
 * poster records, rebooting and reconfiguring the network on the device itself, and timestamp
 * checks that tell a polling poster whether its configuration, items or template changed since a
 * given time.
 */
package se.tortevio.poster;

import java.rmi.RemoteException;
import java.util.List;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.PosterConfigurationException;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterNetworkConfiguration;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.jpa.exception.PricerDBException;

public interface PosterConfigurationService {

	void createPosterConfiguration(ESLBarcode barcode, String ipAddress, String version) throws PricerDBException, InvalidBarcodeException, UnknownDeviceTypeException;
	
	void deletePoster(ValidESLBarcode barcode) throws PricerDBException;

	/**
	 * Remote operations on the device report connection failures as PosterConfigurationException.
	 */
	void rebootPoster(ValidESLBarcode posterId) throws PosterConfigurationException;
	
	void configureNetwork(ValidESLBarcode posterId, PosterNetworkConfiguration posterNetworkConfiguration) throws PosterConfigurationException;
	
	/**
	 * In the implementation these checks are answered from PosterTimestampCache, and bad ids
	 * surface as RemoteException.
	 */
	boolean isPosterConfigChangedSinceTime(String posterId, long timestamp) throws RemoteException;

	boolean isPosterItemsChangedSinceTime(String posterId, long timestamp) throws RemoteException;

	boolean isPosterTemplateChangedSinceTime(Integer templateId, long timestamp) throws RemoteException;

	/**
	 * In the implementation, a true flag writes the poster's last contact time into the timestamp
	 * cache before the record is merged.
	 */
	void updatePoster(PosterConfiguration posterConfiguration, boolean resetConfigChanges);
	
	List<PosterConfiguration> getAllPosterConfigurations();
	
	PosterConfiguration getPosterConfiguration(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException;
	
}
