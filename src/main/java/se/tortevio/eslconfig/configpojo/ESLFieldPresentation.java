/*
 * Abstract base for the ways a field can be shown. It carries the value source, link position,
 * flash flag, rule lists with their aggregations, and the conversion chain. Jackson writes the
 * concrete class name under "@class", so stored configurations read back as the right subclass.
 * The lists start empty, so the generator treats absent rules as passing and absent conversions as
 * no change.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * How a field shows a value: a fixed value or an item property of the item at a link position,
 * converted in turn by its conversions. It is shown when its rules hold (all or any of them, by
 * ruleAggregation) and flashes when flash is set and its flash rules hold.
 */
@Getter
@Setter
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public abstract class ESLFieldPresentation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String hardValue;
    private ItemPropertyId itemPropertyId;
    /**
     * Key into the generator's item and link property maps. It defaults to 0, the position
     * LinkOrderMapBuilder gives a single item.
     */
    private int linkPosition;
    private boolean flash;
    /**
     * The generator treats only RuleAggregation.Any specially. Any other value, null included,
     * requires every rule to hold.
     */
    private RuleAggregation ruleAggregation;
    private RuleAggregation flashRuleAggregation;
    /** Each rule is a name and an argument, e.g. "NotEmpty" or "Equals:1". */
    private List<String> rules = new ArrayList<>();
    private List<String> flashRules = new ArrayList<>();
    private List<ESLConversion> conversions = new ArrayList<>();

    protected ESLFieldPresentation() {
    }

    protected ESLFieldPresentation(String hardValue, ItemPropertyId itemPropertyId, boolean flash, RuleAggregation ruleAggregation,
                                   RuleAggregation flashRuleAggregation) {
        this.hardValue = hardValue;
        this.itemPropertyId = itemPropertyId;
        this.flash = flash;
        this.ruleAggregation = ruleAggregation;
        this.flashRuleAggregation = flashRuleAggregation;
    }

    @JsonIgnore
    public List<ESLConversion> getAllConversionsImmutable() {
        return Collections.unmodifiableList(conversions);
    }
}
