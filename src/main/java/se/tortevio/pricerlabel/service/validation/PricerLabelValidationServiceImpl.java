/*
 * Checks a validated label barcode against a chosen set of checks: device type support, feature
 * support and the presence of a link. runValidations runs them in a fixed order (device type, then
 * features, then link) and returns at the first failure with a ValidationResult that names only
 * that check. validate and validateDeviceType each build a ValidationData with one check and
 * reduce the result to a boolean. On success the result carries the link read from the PL database
 * when the link check was requested, and null otherwise.
 */
package se.tortevio.pricerlabel.service.validation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;

/**
 * The implementation Pricer label validation service.
 * Class holds implementation of {@link PricerLabelValidationServiceInternal}
 */
@Service("PricerLabelValidationService")
public class PricerLabelValidationServiceImpl implements PricerLabelValidationServiceInternal {
	private static final Logger log = LogManager.getLogger(PricerLabelValidationServiceImpl.class);
	/**
	 * Set only by the autowired constructor; the no-argument constructor leaves both dependencies
	 * null.
	 */
	private final DeviceCapabilityReaderInternal deviceCapabilityReader;
	private final PricerLabelPersistentPropertiesService persistentProperties;

	/**
	 * get instance of internal service
	 */
	public static PricerLabelValidationServiceInternal getInstance(){
		// Returns the bean held by the application context rather than creating a new instance.
		return PricerApplicationContextHolder.getBean(PricerLabelValidationServiceInternal.class);
	}
	
	/**
	 * Each failing branch returns a result whose failed set holds exactly one operation, so later
	 * checks are skipped. Example: if both device type and link are requested and the device type
	 * is unsupported, the link is never loaded.
	 */
	@Override
	public ValidationResult runValidations(ValidationData validationData){
		
		// Perform device type validation
		if (validationData.getValidations().contains(ValidationOperations.VALID_DEVICE_TYPE)) { 
			if(!deviceCapabilityReader.isDeviceTypeSupported(validationData.getBarcode())){
				return new ValidationResult(EnumSet.of(ValidationOperations.VALID_DEVICE_TYPE), null, null, null);
			}
		}
		
		// Perform fetaures validation
		if (validationData.getValidations().contains(ValidationOperations.FEATURES)) {
			
			// A null or empty feature set makes the feature check pass even when FEATURES is
			// requested.
			if(validationData.getValidateFeatures() != null && !validationData.getValidateFeatures().isEmpty()){
				// Starts by treating every requested feature as missing, then removes the features
				// the label is shown to have.
				EnumSet<EslFeature> missingEslFeatures = EnumSet.copyOf(validationData.getValidateFeatures());
				
				// The driver maps each feature to the revisions that support it. A feature counts
				// as present only if its revision set contains this label's revision. Example: a
				// feature supported on revisions A and B stays missing for a label of revision C.
				missingEslFeatures.removeAll(
						deviceCapabilityReader.getExtendedDriver(validationData.getBarcode()).getFeatures()
						.entrySet().stream()
						.filter(e -> e.getValue().contains(validationData.getBarcode().getRevision()))
						.map(e -> e.getKey())
						.collect(Collectors.toSet()));
				
				// remove features present in persistant properties
				Integer claimedFeatures = persistentProperties.getEslFeatures(validationData.getBarcode());
				// Null means no stored feature value, so only the driver check decides. Otherwise
				// each remaining feature is tested against the stored integer with
				// EslFeature.hasFeature.
				if(claimedFeatures != null) {
					missingEslFeatures.removeIf(f -> EslFeature.hasFeature(claimedFeatures, f));
				}

				// The failure result carries the features still missing after both removals.
				if(!missingEslFeatures.isEmpty()){
					return new ValidationResult(EnumSet.of(ValidationOperations.FEATURES), null, missingEslFeatures, null);
				}
			}
		}
		
		// Perform link validation
		MultiLink link = null;
		if (validationData.getValidations().contains(ValidationOperations.LINK)) {
			if(validationData.getBarcode() == null){
				return new ValidationResult(EnumSet.of(ValidationOperations.LINK), null, null, null);
			}
			
			// Load the link from the PLDB
			try {
				link = PLDBManager.getInstance().loadMultiLink(
								(Connection) null,
								validationData.getBarcode());
			} 
			catch (SQLException e) {
				// The SQL error is logged and rethrown unchecked, so callers of runValidations get
				// an exception instead of a failed result.
				log.error("L67453 : {} SQL Exception while fetching link", validationData.getBarcode());
				throw new PricerRuntimeException("SQL Exception while fetching link", e);
			}
			
			// A link record with zero links counts the same as no record.
			if(link == null || link.getLinkCount() == 0){
				return new ValidationResult(EnumSet.of(ValidationOperations.LINK), null, null, null);
			}
		}
		
		// An empty failed set makes isValid true. The link is non-null only when LINK was
		// requested.
		return new ValidationResult(EnumSet.noneOf(ValidationOperations.class), link, null, null);
	}
	
	@Override
	public boolean validate(ValidESLBarcode eslBarcode, EslFeature feature) {
		return runValidations(new ValidationData(eslBarcode, EnumSet.of(ValidationOperations.FEATURES), EnumSet.of(feature))).isValid();
	}

	@Override
	public boolean validateDeviceType(ValidESLBarcode eslBarcode) {
		// Passing null features is fine here because FEATURES is not in the requested set, so
		// validateFeatures is never read.
		return runValidations(new ValidationData(eslBarcode, EnumSet.of(ValidationOperations.VALID_DEVICE_TYPE), null)).isValid();
	}

	/**
	 * Instantiates a new Pricer label validation service.
	 *
	 * @param deviceCapabilityReader the device capability reader
	 * @param persistentProperties the persistent properties
	 */
	@Autowired
	public PricerLabelValidationServiceImpl(DeviceCapabilityReaderInternal deviceCapabilityReader, PricerLabelPersistentPropertiesService persistentProperties) {
		super();
		this.deviceCapabilityReader = deviceCapabilityReader;
		this.persistentProperties = persistentProperties;
	}

	/**
	 * Instantiates a new Pricer label validation service without dependencies.
	 */
	public PricerLabelValidationServiceImpl() {
		this.deviceCapabilityReader = null;
		this.persistentProperties = null;
	}
}
