/*
 * Base for graphic presentations. The palette is transient and ignored by Jackson, so after Java
 * or JSON deserialisation it stays null until set. Subclasses implement validate.
 */
package se.tortevio.eslconfig.configpojo;

import java.awt.Color;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

/**
 * A presentation drawn on a graphic label, in the colours of the label's palette.
 */
@Getter
@Setter
public abstract class ESLGfxFieldPresentation extends ESLFieldPresentation {

    private static final long serialVersionUID = 1L;

    @JsonIgnore
    private transient List<Color> palette;

    protected ESLGfxFieldPresentation() {
    }

    protected ESLGfxFieldPresentation(RuleAggregation ruleAggregation, RuleAggregation flashRuleAggregation, List<Color> palette) {
        // The hard value and property id start null and flash starts off. The inherited setters
        // can still change them later.
        super(null, null, false, ruleAggregation, flashRuleAggregation);
        this.palette = palette;
    }

    /**
     * Checks the drawing's own settings before the configuration is stored.
     */
    public abstract void validate() throws ApiConstraintViolationException;
}
