/*
 * Holds the outcome of runValidations: the checks that failed, the link loaded on success, and any
 * features still missing. A null failure set and an empty one both count as valid.
 */
package se.tortevio.pricerlabel.service.validation;

import java.beans.ConstructorProperties;
import java.util.EnumSet;
import java.util.Set;

import lombok.Data;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.license.LicenseFeature;
import se.tortevio.pricerlabel.MultiLink;

@Data
public class ValidationResult {
	private final Set<ValidationOperations> failedValidations;
	private final MultiLink link;
	private final EnumSet<EslFeature> missingFeatures;
	/**
	 * runValidations always passes null here.
	 */
	private final EnumSet<LicenseFeature> missingLicenseFeatures;

	/**
	 * Is valid boolean.
	 *
	 * @return true if no failed validations
	 */
	public boolean isValid(){
		// Null is treated as valid, the same as an empty set.
		return failedValidations == null || failedValidations.isEmpty();
	}

	/**
	 * Is invalid boolean.
	 *
	 * @return true if failed validations
	 */
	public boolean isInvalid(){
		return !isValid();
	}

	@ConstructorProperties({"failedValidations","link","missingFeatures","missingLicenseFeatures"})
	public ValidationResult(Set<ValidationOperations> failedValidations, MultiLink link,
			EnumSet<EslFeature> missingFeatures, EnumSet<LicenseFeature> missingLicenseFeatures) {
		this.failedValidations = failedValidations;
		this.link = link;
		this.missingFeatures = missingFeatures;
		this.missingLicenseFeatures = missingLicenseFeatures;
	}
}
