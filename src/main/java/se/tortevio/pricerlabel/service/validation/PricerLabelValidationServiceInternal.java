package se.tortevio.pricerlabel.service.validation;

/**
 * PricerLabel validation service interface
 */
public interface PricerLabelValidationServiceInternal extends PricerLabelValidationService{

    /**
     * Run validations with validationData.
     *
     * @param validationData validation data
     * @return validation result
     */
    ValidationResult runValidations(ValidationData validationData);
}
