/*
 * Builds a small ESL configuration by hand and round-trips it through CustomObjectMapper as json:
 * one product holding a type and a model, and the model's price view holding one segment field.
 * The assertions check what the read-back ESLConfig rebuilds by itself, not what was put in. That
 * covers its lookups by ConfigId and by type id, the back-references from model and type to their
 * product, the field's driver field name and the set of item properties in use. Only the product
 * is placed in the config directly, so every other lookup asserted below has to be filled from
 * that product's content.
 */
package se.tortevio.eslconfig.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertySourceType;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLSegmentFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;
import se.tortevio.serialization.CustomObjectMapper;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.enums.ESLOrientation;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViewType;

public class ESLConfigTest {

    /**
     * The configuration is stored as json and read back on every reload, as
     * ESLConfigurationServiceImpl does, with the item properties its fields show.
     */
    @Test
    public void storedConfigurationReadsBackWithItsLookupsAndBackReferences() throws Exception {
        ESLConfig config = new ESLConfig();
        config.getIpfs().add(new IPFEntry("NORMAL", true));
        ESLProduct product = new ESLProduct(new ConfigId(1), "Segment");
        ESLType type = new ESLType(1234, false, null);
        type.setId(new ConfigId(2));
        product.addEslType(type);
        ESLModel model = new ESLModel(new ConfigId(3), "Price", 500, 500, 1000, ESLOrientation.DEGREES_0, 1, 1, 1, false);
        ESLView view = new ESLView(new ConfigId(4), "Price", ViewType.PRICE, false);
        view.setIpf("NORMAL");
        ESLField field = new ESLField(new ConfigId(5), FieldPresentationType.Segment, 0);
        field.addPresentation(new ESLSegmentFieldPresentation("-", SystemDefinedItemProperty.ITEMID.getDefaultItemPropertyId(), new SegmentFieldNameImpl("mainprice"), false,
                RuleAggregation.All, RuleAggregation.All));
        view.addField(field);
        model.getViews().add(view);
        product.addEslModel(model);
        // Only the product map is filled; the model, field and type lookups read below exist only
        // if reading the json rebuilds them from the product.
        config.getCiToESLProduct().put(product.getId(), product);

        CustomObjectMapper mapper = new CustomObjectMapper();
        // Writing to a string and reading it back with the same mapper is the reload path. Every
        // assertion goes against read, never config, so no object reference is shared between the
        // two.
        ESLConfig read = mapper.readValue(mapper.writeValueAsString(config), ESLConfig.class);

        ESLModel readModel = read.getCiToESLModel().get(new ConfigId(3));
        // assertSame rather than assertEquals: the model's product must be the very instance held
        // in the product map, and the type's product that same instance, so back-references come
        // back as shared links and not as copies.
        assertSame(read.getCiToESLProduct().get(new ConfigId(1)), readModel.getProduct());
        assertSame(readModel.getProduct(), read.getEslTypeIdToESLType().get(1234).getProduct());
        // The view's ipf was set as "NORMAL" but is looked up with "normal", so the price view
        // lookup is expected to find it despite the different case.
        assertEquals("NORMAL", readModel.getPriceView("normal", false).getIpf());
        ESLFieldPresentation presentation = read.getCiToESLField().get(new ConfigId(5)).getPresentations().get(0);
        assertTrue(presentation instanceof ESLSegmentFieldPresentation);
        // The driver field name is never set on the field itself; it is expected to come from its
        // segment presentation's SegmentFieldNameImpl.
        assertEquals(new SegmentFieldNameImpl("mainprice"), read.getCiToESLField().get(new ConfigId(5)).getDriverFieldName());
        assertEquals(ItemPropertySourceType.ITEM, presentation.getItemPropertyId().getSourceType());
        // ITEMID appears here only because the presentation points at that property's default item
        // property id, so this set is derived from the fields after the read.
        assertTrue(read.getItemPropertiesInUse().contains(new ItemPropertyName("ITEMID")));
        assertEquals("NORMAL", read.getIpfs().iterator().next().getName());
    }
}
