/*
 * Extends a field presentation with the name of the driver's segment field it fills; every other
 * value goes through the superclass constructor.
 */
package se.tortevio.eslconfig.configpojo;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.pricerlabel.driver.SegmentFieldName;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * A presentation shown in one field of a segment label's device file.
 */
@Getter
@Setter
public class ESLSegmentFieldPresentation extends ESLFieldPresentation {

    private static final long serialVersionUID = 1L;

    /**
     * The declared type is an interface, so Jackson is told to build a SegmentFieldNameImpl when
     * reading JSON.
     */
    @JsonDeserialize(as = SegmentFieldNameImpl.class)
    private SegmentFieldName driverFieldName;

    /**
     * Leaves driverFieldName null until a setter fills it.
     */
    public ESLSegmentFieldPresentation() {
    }

    public ESLSegmentFieldPresentation(String hardValue, ItemPropertyId itemPropertyId, SegmentFieldName driverFieldName, boolean flash,
                                       RuleAggregation ruleAggregation, RuleAggregation flashRuleAggregation) {
        super(hardValue, itemPropertyId, flash, ruleAggregation, flashRuleAggregation);
        this.driverFieldName = driverFieldName;
    }
}
