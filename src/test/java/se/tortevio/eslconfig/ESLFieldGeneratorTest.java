/*
 * Runs ESLFieldGenerator.generateESLData over small views built in code and checks the per-page
 * field data it returns. Each field holds presentations in order, and each presentation names an
 * item property or a hard value, with rules, conversions and flash settings; the first one whose
 * rules hold is shown. Item values come from a link order map built from one Item, and a property
 * with no item value can be filled from the global parameter of the same name. The tests cover
 * rules, aggregation, conversion, flashing, LED licensing with the keep-alive service, and an
 * unknown rule.
 */
package se.tortevio.eslconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.eslconfig.configpojo.ESLConversionArgument;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLSegmentFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.configpojo.FlashModes;
import se.tortevio.eslconfig.factories.ConversionFactoryImpl;
import se.tortevio.eslconfig.factories.GlobalParameterFactory;
import se.tortevio.eslconfig.factories.RulesFactoryImpl;
import se.tortevio.eslconfig.rnc.excpetion.FailedLabelException;
import se.tortevio.esllicense.EslLicenseService;
import se.tortevio.license.LicenseFeature;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ESLOrientation;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViewType;

public class ESLFieldGeneratorTest {

    private static final ItemPropertyId PRICE = new ItemPropertyId(1, "PRICE", null, 1, 10, null, "Price", "", 0);
    private static final ItemPropertyId PROMO = new ItemPropertyId(2, "PROMO", null, 1, 1, null, "Promo", "", 0);
    /**
     * STORE has no item value in any test, so it is filled from the global parameter of the same
     * name.
     */
    private static final ItemPropertyId STORE = new ItemPropertyId(3, "STORE", null, 1, 10, null, "Store", "", 0);

    /**
     * The shared generator knows only the global parameter STORE=S1, and its keep-alive, licence
     * and last arguments are null; the LED test builds its own generator with those services.
     */
    private final ESLFieldGenerator generator = new ESLFieldGenerator(new RulesFactoryImpl(), new ConversionFactoryImpl(),
            new GlobalParameterFactory() {
                @Override
                public Map<String, String> getGlobalParameterMap() {
                    return Collections.singletonMap("STORE", "S1");
                }

                @Override
                public List<String> getGlobalParameterNames() {
                    return Collections.singletonList("STORE");
                }
            }, null, null, null);

    private final ESLModel model = new ESLModel(new ConfigId(1), "Price", 500, 500, 1000, ESLOrientation.DEGREES_0, 1, 1, 1, false);

    /**
     * Builds a Segment field whose presentations keep the given order, the order in which they are
     * tried.
     */
    private static ESLField field(int id, ESLSegmentFieldPresentation... presentations) {
        ESLField field = new ESLField(new ConfigId(id), FieldPresentationType.Segment, 0);
        Arrays.stream(presentations).forEach(field::addPresentation);
        return field;
    }

    /**
     * Builds a presentation for the mainprice segment field from either a hard value or a property
     * id; both aggregation arguments are All, so every listed rule must hold unless this is
     * changed.
     */
    private static ESLSegmentFieldPresentation shows(String hardValue, ItemPropertyId id, String... rules) {
        ESLSegmentFieldPresentation p = new ESLSegmentFieldPresentation(hardValue, id, new SegmentFieldNameImpl("mainprice"), false,
                RuleAggregation.All, RuleAggregation.All);
        p.getRules().addAll(Arrays.asList(rules));
        return p;
    }

    /**
     * Calls generateESLData with a null barcode, the shared model, an empty map and default
     * properties; LinkOrderMapBuilder.build wraps the single item into the map that values are
     * read from.
     */
    private ESLFieldData generate(ESLView view, Item item) {
        return generator.generateESLData(null, model, view, ESLFieldGenerator.LinkOrderMapBuilder.build(item), new HashMap<>(),
                new ESLProperties(), null, false, null, false);
    }

    @Test
    public void priceViewIsFilledFromTheItemThroughRulesAndConversions() {
        // NotEmpty holds for 12.5, and the Decimals conversion with argument 2 turns it into
        // 12.50.
        ESLSegmentFieldPresentation price = shows(null, PRICE, "NotEmpty");
        price.getConversions().add(new ESLConversion("Decimals", Arrays.asList(new ESLConversionArgument("2", null))));
        // The price presentation flashes when NotEmpty holds, but only because the view below is
        // created with its flashing flag set.
        price.setFlash(true);
        price.getFlashRules().add("NotEmpty");
        ESLField priceField = field(1, price);
        // The promo presentation's rule fails for "0", so the next presentation is shown.
        ESLField promoField = field(2, shows(null, PROMO, "Equals:1"), shows("-", null));
        // Property 4 has no value in the item, so this field gets no entry at all.
        ESLField missingField = field(3, shows(null, new ItemPropertyId(4, "NONE", null, 1, 1, null, "", "", 0)));
        ESLField storeField = field(4, shows(null, STORE));
        ESLView view = new ESLView(new ConfigId(10), "Price", ViewType.PRICE, true);
        // Page 0 is the page whose data is read below.
        view.getActualPages().add((byte) 0);
        Arrays.asList(priceField, promoField, missingField, storeField).forEach(view::addField);

        // Only PRICE and PROMO have item values, so STORE must come from the global parameter.
        ESLFieldData data = generate(view, new Item(Arrays.asList(new ItemPropertyValue(PRICE, "12.5"), new ItemPropertyValue(PROMO, "0"))));

        Map<ESLField, ESLFieldData.EslFieldPresentationInfo> shown = data.getFieldData(0);
        assertEquals("12.50", shown.get(priceField).getText());
        assertEquals("-", shown.get(promoField).getText());
        assertNull("a field without a value is not shown", shown.get(missingField));
        assertEquals("global parameter of the property's name", "S1", shown.get(storeField).getText());
        // Only the price presentation set flash, so the flash set holds just priceField; the mode
        // and the IR timings 5 and 10 are what these inputs produce.
        assertEquals(Collections.singleton(priceField), data.getFlashFields());
        assertEquals(FlashModes.FLASH_ANY, data.getFlashMode());
        assertEquals(5, data.getFlashOnTime4Ir());
        assertEquals(10, data.getScrollTime4Ir());
    }

    @Test
    public void anyAggregationShowsWhenOneRuleHolds() {
        // For the value 2, Equals:1 fails and Equals:2 holds; with Any one holding rule is enough,
        // where All would leave the field unshown.
        ESLSegmentFieldPresentation promo = shows(null, PROMO, "Equals:1", "Equals:2");
        promo.setRuleAggregation(RuleAggregation.Any);
        ESLField promoField = field(1, promo);
        ESLView view = new ESLView(new ConfigId(10), "Price", ViewType.PRICE, false);
        view.addField(promoField);

        ESLFieldData data = generate(view, new Item(Collections.singletonList(new ItemPropertyValue(PROMO, "2"))));

        assertEquals("2", data.getFieldData(0).get(promoField).getText());
        assertTrue("flash needs a flashing view", data.getFlashFields().isEmpty());
    }

    @Test
    public void ledIsLitOnlyWithTheLicenceAndAKeptAliveLedIsSwitchedOff() {
        ValidESLBarcode barcode = ValidESLBarcode.createFromSafeSource("A12340000001");
        List<String> keepAliveCalls = new ArrayList<>();
        // The keep-alive proxy records every method name it is called with and answers TRUE to
        // all, so the order of calls can be checked at the end.
        FlashLedKeepAliveService keepAlive = (FlashLedKeepAliveService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FlashLedKeepAliveService.class}, (proxy, method, args) -> {
                    keepAliveCalls.add(method.getName());
                    return Boolean.TRUE;
                });
        // A one-element array lets the test change the licence answer between calls, since the
        // lambda can capture only effectively final variables.
        boolean[] licensed = {false};
        // The licence proxy grants only FEATURE_ATTENTION_GRABBER, and only once licensed[0] is
        // true; args[0] is the feature being asked about.
        EslLicenseService licence = (EslLicenseService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EslLicenseService.class}, (proxy, method, args) -> licensed[0] && args[0] == LicenseFeature.FEATURE_ATTENTION_GRABBER);
        ESLFieldGenerator ledGenerator = new ESLFieldGenerator(new RulesFactoryImpl(), new ConversionFactoryImpl(), null, keepAlive, licence, null);
        ESLView lit = new ESLView(new ConfigId(10), "Price", ViewType.PRICE, false);
        ESLField led = new ESLField(new ConfigId(1), FieldPresentationType.LED, 0);
        led.addPresentation(shows(null, PROMO, "NotEmpty"));
        lit.addField(led);
        // PROMO is 1, so the NotEmpty rule on the LED presentation holds.
        Map<Integer, Item> promo = ESLFieldGenerator.LinkOrderMapBuilder.build(new Item(Collections.singletonList(new ItemPropertyValue(PROMO, "1"))));

        // Both calls get the same view and data, so the licence answer is the only difference:
        // without the licence the LED is not lit.
        assertFalse(ledGenerator.generateESLData(barcode, model, lit, promo, new HashMap<>(), new ESLProperties(), null, false, null, false).isFlashLed());
        licensed[0] = true;
        assertTrue(ledGenerator.generateESLData(barcode, model, lit, promo, new HashMap<>(), new ESLProperties(), null, false, null, false).isFlashLed());
        assertTrue("a lit LED leaves the keep alive alone", keepAliveCalls.isEmpty());

        // An OFF view whose LED field has no presentation, fed an empty item map.
        ESLView off = new ESLView(new ConfigId(11), "Off", ViewType.OFF, false);
        off.addField(new ESLField(new ConfigId(2), FieldPresentationType.LED, 0));
        ESLFieldData data = ledGenerator.generateESLData(barcode, model, off, ESLFieldGenerator.LinkOrderMapBuilder.empty(), new HashMap<>(),
                new ESLProperties(), null, false, null, false);
        // Switching the LED off forces a transmission, and calls containsNotPendingRemoval and
        // then unregister on the keep-alive service, in that order.
        assertTrue(data.isForceLedOffTransmission());
        assertEquals(Arrays.asList("containsNotPendingRemoval", "unregister"), keepAliveCalls);
    }

    @Test(expected = FailedLabelException.class)
    public void unknownRuleFailsTheLabel() {
        ESLView view = new ESLView(new ConfigId(10), "Price", ViewType.PRICE, false);
        // Sometimes is not a rule RulesFactoryImpl knows, so generating throws
        // FailedLabelException rather than skipping the presentation.
        view.addField(field(1, shows(null, PRICE, "Sometimes")));
        generate(view, new Item(Collections.singletonList(new ItemPropertyValue(PRICE, "1"))));
    }
}
