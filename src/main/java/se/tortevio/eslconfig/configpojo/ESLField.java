/*
 * Holds a field's id, presentation type, padding, page index and ordered presentations.
 * ESLFieldGenerator walks the presentations in list order, so the order of addPresentation calls
 * decides priority. verifyRulesAndConversions lets a configuration be checked up front, so an
 * unknown name fails there instead of failing a label during generation.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.eslconfig.factories.ConversionFactoryImpl;
import se.tortevio.eslconfig.factories.RulesFactoryImpl;
import se.tortevio.pricerlabel.driver.SegmentFieldName;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

/**
 * One field of a view, with its presentations in order: the first one whose rules hold is
 * shown.
 */
@Getter
@Setter
public class ESLField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ESLField overrides neither equals nor hashCode, so maps keyed by fields, as in ESLFieldData,
     * compare them by identity.
     */
    private ConfigId id;
    private FieldPresentationType presentationType;
    private int padding;
    /** The index, among the view's pages, of the page the field is on. */
    private int page;
    private List<ESLFieldPresentation> presentations = new ArrayList<>();

    public ESLField() {
    }

    public ESLField(ConfigId id, FieldPresentationType presentationType, int padding) {
        this.id = id;
        this.presentationType = presentationType;
        this.padding = padding;
    }

    public void addPresentation(ESLFieldPresentation presentation) {
        presentations.add(presentation);
    }

    /**
     * The device file field of the first segment presentation, or null for other fields.
     */
    @JsonIgnore
    public SegmentFieldName getDriverFieldName() {
        // Later segment presentations are not consulted, even if they name a different driver
        // field.
        for (ESLFieldPresentation presentation : presentations) {
            if (presentation instanceof ESLSegmentFieldPresentation) {
                return ((ESLSegmentFieldPresentation) presentation).getDriverFieldName();
            }
        }
        return null;
    }

    /**
     * Every rule and conversion must name one the factories know.
     */
    public void verifyRulesAndConversions(RulesFactoryImpl rulesFactory, ConversionFactoryImpl conversionFactory) throws RuleConversionSetupViolation {
        // Plain rules, flash rules and conversions are all checked. The first unknown name throws
        // and stops the walk, so the remaining presentations go unchecked.
        for (ESLFieldPresentation presentation : presentations) {
            for (String rule : presentation.getRules()) {
                rulesFactory.verify(rule);
            }
            for (String rule : presentation.getFlashRules()) {
                rulesFactory.verify(rule);
            }
            for (ESLConversion conversion : presentation.getConversions()) {
                conversionFactory.verify(conversion);
            }
        }
    }

    @Override
    public String toString() {
        // Only the id is printed; presentations are left out.
        return "ESLField(" + id + ")";
    }
}
