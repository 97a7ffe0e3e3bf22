/*
 * Fills an ESLFieldData for one view. It first copies the model's flash and scroll timing, then
 * walks the view's fields and, for each field, tries the presentations in order until one yields a
 * value that passes its rules. Rule predicates and conversion functions are built by the two
 * factories from their names, and global parameters are loaded lazily at most once per
 * generateESLData call. A field of LED type only votes on whether the LED is on and adds no text.
 * After the loop the flash mode is set from the collected flash fields, and for a real label
 * outside preload, applyLed either lights the LED or ends an active keep-alive.
 */
package se.tortevio.eslconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.eslalert.EslAlertService;
import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.eslconfig.configpojo.ESLConversionArgument;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.configpojo.FlashModes;
import se.tortevio.eslconfig.factories.ConversionFactoryImpl;
import se.tortevio.eslconfig.factories.GlobalParameterFactory;
import se.tortevio.eslconfig.factories.RulesFactoryImpl;
import se.tortevio.eslconfig.rnc.excpetion.FailedLabelException;
import se.tortevio.esllicense.EslLicenseService;
import se.tortevio.license.LicenseFeature;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

/**
 * Turns the items linked to a label into what one view of its model shows. For each field the
 * first presentation whose rules hold is shown. Its value is a fixed value or an item property
 * of the item at its link position, else of the link, else of the label, else the global
 * parameter of that name; its conversions then run in turn.
 */
public class ESLFieldGenerator {

    private static final Logger log = LogManager.getLogger(ESLFieldGenerator.class);

    private final RulesFactoryImpl rulesFactory;
    private final ConversionFactoryImpl conversionFactory;
    private final GlobalParameterFactory globalParameterFactory;
    /**
     * Consulted, and possibly unregistered from, only in applyLed when no LED field asked for the
     * light.
     */
    private final FlashLedKeepAliveService flashLedKeepAliveService;
    /**
     * Checked only for the attention grabber feature, and only when a view turns the LED on.
     */
    private final EslLicenseService eslLicenseService;

    /**
     * Builds the item map of a single-item label, whose item is at link position 0.
     */
    public static final class LinkOrderMapBuilder {

        private LinkOrderMapBuilder() {
        }

        /**
         * Returns a mutable HashMap, so callers may add further positions. resolveProperty looks
         * items up by the presentation's link position, so a single item answers only
         * presentations at position 0.
         */
        public static Map<Integer, Item> build(Item item) {
            Map<Integer, Item> items = new HashMap<>();
            items.put(0, item);
            return items;
        }

        /**
         * With no items, every item property falls through to link properties, label properties
         * and then global parameters.
         */
        public static Map<Integer, Item> empty() {
            return new HashMap<>();
        }
    }

    public ESLFieldGenerator(RulesFactoryImpl rulesFactory, ConversionFactoryImpl conversionFactory, GlobalParameterFactory globalParameterFactory,
                             FlashLedKeepAliveService flashLedKeepAliveService, EslLicenseService eslLicenseService, EslAlertService eslAlertService) {
        this.rulesFactory = rulesFactory;
        this.conversionFactory = conversionFactory;
        this.globalParameterFactory = globalParameterFactory;
        this.flashLedKeepAliveService = flashLedKeepAliveService;
        this.eslLicenseService = eslLicenseService;
    }

    /**
     * A field whose value is missing is not shown. A rule or conversion the factories do not
     * know fails the label. The LED is lit only with the attention grabber licence; a lit LED
     * kept alive that the view no longer asks for is switched off, except by a preload, which
     * leaves it alone.
     *
     * @param barcode null when the data is only drawn (printing), which leaves the LED alone
     */
    public ESLFieldData generateESLData(ValidESLBarcode barcode, ESLModel model, ESLView view, Map<Integer, Item> items,
                                        Map<Integer, LinkProperties> linkProperties, ESLProperties eslProperties, TransmissionPriority priority,
                                        boolean preload, PLRequestWaiterer waiterer, boolean isLink) {
        // Starts with flash mode off and no fields. A null model leaves timing and orientation at
        // their defaults.
        ESLFieldData data = new ESLFieldData();
        if (model != null) {
            // Times become IR steps. For example, a flashOnTime of 750 ms becomes 7, and 30000 ms
            // is capped at 255.
            data.setFlashOnTime4Ir(ESLFieldData.toIrSteps(model.getFlashOnTime()));
            data.setFlashOffTime4Ir(ESLFieldData.toIrSteps(model.getFlashOffTime()));
            // toIrSteps caps the count at 255, and the byte cast keeps its low eight bits.
            data.setScrollTime4Ir((byte) ESLFieldData.toIrSteps(model.getScrollTime()));
            data.setEslOrientation(model.getOrientation());
        }
        // Without a view only the model timing is returned: no fields, flash off, and the LED left
        // alone.
        if (view == null) {
            return data;
        }
        // globals stays null until some property is found nowhere else. ledField records whether
        // the view has any LED field, and ledOn records whether any LED presentation asked for the
        // light.
        Map<String, String> globals = null;
        boolean ledField = false;
        boolean ledOn = false;
        try {
            for (ESLField field : view.getFields()) {
                for (ESLFieldPresentation presentation : field.getPresentations()) {
                    // A hard value wins even when an item property is also set. resolveProperty
                    // returns null when there is no property id.
                    String value = presentation.getHardValue() != null ? presentation.getHardValue()
                            : resolveProperty(presentation.getItemPropertyId(), presentation.getLinkPosition(), items, linkProperties, eslProperties);
                    // Global parameters are looked up by the property's name, and only when a
                    // property is configured. A presentation with neither a hard value nor a
                    // property keeps a null value and is skipped.
                    if (value == null && presentation.getItemPropertyId() != null) {
                        // Read once per call and only when needed: the parameters come from the database.
                        if (globals == null) {
                            globals = globalParameterFactory.getGlobalParameterMap();
                        }
                        value = globals.get(presentation.getItemPropertyId().getName());
                    }
                    // A missing value or a failed rule moves on to the next presentation. When
                    // none remains, the field is left out of the data entirely.
                    if (value == null || !rulesHold(presentation.getRules(), presentation.getRuleAggregation(), value)) {
                        continue;
                    }
                    // Rules were tested on the raw value. The text produced here is the converted
                    // one, and the flash rules below again test the raw value.
                    String text = convert(presentation, value, items, linkProperties, eslProperties);
                    if (field.getPresentationType() == FieldPresentationType.LED) {
                        // The LED is on when an LED field's converted text is non-empty and is
                        // neither "0" nor "false" in any case. For example, "1" lights it, while
                        // "", "0" and "FALSE" do not. The |= keeps it on once any field has set
                        // it.
                        ledOn |= !text.isEmpty() && !"0".equals(text) && !"false".equalsIgnoreCase(text);
                    } else {
                        // Text fields are grouped by the register of their page. LED fields never
                        // reach the register map.
                        data.addFieldData(getRegister(view, field), field, new ESLFieldData.EslFieldPresentationInfo(presentation, text));
                        // Flashing needs the view to allow flash, the presentation's flash flag,
                        // and its flash rules holding on the raw value. An empty flash rule list
                        // counts as holding.
                        if (view.hasFlash() && presentation.isFlash()
                                && rulesHold(presentation.getFlashRules(), presentation.getFlashRuleAggregation(), value)) {
                            data.getFlashFields().add(field);
                        }
                    }
                    // Only the first passing presentation is used for each field.
                    break;
                }
                // Set whether or not a presentation matched. A view whose LED field fails every
                // rule still counts as having an LED field, so it can turn a kept-alive LED off.
                ledField |= field.getPresentationType() == FieldPresentationType.LED;
            }
        } catch (RuleConversionSetupViolation e) {
            // An unknown rule or conversion aborts the whole view rather than just the field, and
            // the data built so far is never returned.
            log.error("E43701 : {} Invalid rule or conversion in view {}: {}", barcode, view, e.getMessage());
            throw new FailedLabelException("Invalid rule or conversion in view " + view.getName() + ": " + e.getMessage());
        }
        // FLASH_ANY as soon as at least one field flashes. Which fields flash is kept in
        // flashFields.
        data.setFlashMode(data.getFlashFields().isEmpty() ? FlashModes.FLASH_OFF : FlashModes.FLASH_ANY);
        // LED handling needs an LED field in the view, a real label and no preload. Otherwise
        // neither flashLed nor forceLedOffTransmission is set.
        if (ledField && barcode != null && !preload) {
            applyLed(data, barcode, ledOn, priority, waiterer);
        }
        return data;
    }

    /**
     * When the view asks for the LED, sets flashLed only if the licence allows it and never
     * touches keep-alive. Otherwise, if the keep-alive service still holds the label and it is not
     * pending removal, the label is unregistered and the result is flagged for a transmission that
     * turns the LED off.
     */
    private void applyLed(ESLFieldData data, ValidESLBarcode barcode, boolean ledOn, TransmissionPriority priority, PLRequestWaiterer waiterer) {
        if (ledOn) {
            if (eslLicenseService.hasFeature(LicenseFeature.FEATURE_ATTENTION_GRABBER)) {
                data.setFlashLed(true);
            } else {
                log.debug("L43702 : {} LED asked for by the view, no license support for Led, ignoring.", barcode);
            }
            return;
        }
        // Labels the service reports as pending removal are not unregistered a second time.
        if (flashLedKeepAliveService.containsNotPendingRemoval(barcode)) {
            flashLedKeepAliveService.unregister(barcode, true, priority, waiterer);
            data.setForceLedOffTransmission(true);
        }
    }

    /**
     * The register of the field's page; a view without pages uses its config register.
     */
    private static int getRegister(ESLView view, ESLField field) {
        // The page index is clamped into the list. With pages [0, 4], a field on page 3 uses
        // register 4 and a field on page -1 uses register 0.
        List<Byte> pages = view.getActualPages();
        if (pages.isEmpty()) {
            return view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE);
        }
        return pages.get(Math.min(Math.max(field.getPage(), 0), pages.size() - 1));
    }

    /**
     * The property of the item at the link position, else of the link, else of the label.
     */
    private static String resolveProperty(ItemPropertyId id, int linkPosition, Map<Integer, Item> items, Map<Integer, LinkProperties> linkProperties,
                                          ESLProperties eslProperties) {
        // With no property id there is nothing to look up, so hard-valued presentations and
        // presentations with no value source stop here.
        if (id == null) {
            return null;
        }
        String value = null;
        // The item and link maps may be null, and a position absent from them simply falls through
        // to the next source.
        Item item = items == null ? null : items.get(linkPosition);
        if (item != null) {
            value = item.getItemPropertyString(id);
        }
        LinkProperties link = linkProperties == null ? null : linkProperties.get(linkPosition);
        // Link properties are read only when the item is missing or has no value for the id, so an
        // item's value always wins.
        if (value == null && link != null) {
            value = link.getAllLinkProperties().get(id);
        }
        if (value == null && eslProperties != null) {
            value = eslProperties.getESLProperty(id);
        }
        return value;
    }

    /**
     * An empty list always holds. With Any, the first holding rule gives true, and if every rule
     * fails the result is false. With any other aggregation, including null, every rule must hold.
     * For example, rules [NotEmpty, Equals:1] on "2" give false under All and true under Any. The
     * factory builds each predicate anew on every call.
     */
    private boolean rulesHold(List<String> rules, RuleAggregation aggregation, String value) throws RuleConversionSetupViolation {
        if (rules.isEmpty()) {
            return true;
        }
        boolean any = aggregation == RuleAggregation.Any;
        for (String rule : rules) {
            Predicate<String> predicate = rulesFactory.createRule(rule);
            boolean holds = predicate.test(value);
            if (any && holds) {
                return true;
            }
            if (!any && !holds) {
                return false;
            }
        }
        return !any;
    }

    private String convert(ESLFieldPresentation presentation, String value, Map<Integer, Item> items, Map<Integer, LinkProperties> linkProperties,
                           ESLProperties eslProperties) throws RuleConversionSetupViolation {
        // Conversions chain in list order, each taking the previous output and starting from the
        // raw value. With no conversions the value comes back unchanged.
        String result = value;
        for (ESLConversion conversion : presentation.getConversions()) {
            BiFunction<String, List<String>, String> function = conversionFactory.createConversion(conversion);
            List<String> arguments = new ArrayList<>();
            for (ESLConversionArgument argument : conversion.getAllArguments()) {
                // Arguments resolve like presentation values, at the presentation's link position:
                // the literal first, then the item, the link, the label, and finally the global
                // parameter.
                String resolved = argument.getArgument() != null ? argument.getArgument()
                        : resolveProperty(argument.getItempropertyId(), presentation.getLinkPosition(), items, linkProperties, eslProperties);
                if (resolved == null && argument.getItempropertyId() != null) {
                    // Here the global map is fetched from the factory for each argument that needs
                    // it.
                    resolved = globalParameterFactory.getGlobalParameterMap().get(argument.getItempropertyId().getName());
                }
                // Unresolved arguments become empty strings, so a conversion always receives one
                // entry per configured argument, in order.
                arguments.add(resolved == null ? "" : resolved);
            }
            result = function.apply(result, arguments);
        }
        return result;
    }
}
