/*
 * Keeps the products in an insertion-ordered map by id, and that map is the only model state it
 * stores; JSON reads and writes the products as a plain list under the name products. Every lookup
 * map walks down from the products through their models, views, fields and types, so each call
 * costs a full pass. getCiToESLField and getEslTypeIdToESLType each rebuild another lookup first,
 * and disabled models take part in every lookup.
 */
package se.tortevio.eslconfig.factories;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.eslconfig.configpojo.ESLConversionArgument;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;

/**
 * The whole ESL configuration: the products with all they hold, the IPFs and the IR key buttons.
 * Only the products are stored; the lookups by id are built from them on each call, so they
 * always show the products as they are now.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ESLConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private long configVersion;
    private Set<IPFEntry> ipfs = new HashSet<>();
    private List<IRKeyButtonEntry> irKeyConfig = new ArrayList<>();
    @JsonIgnore
    private Map<ConfigId, ESLProduct> ciToESLProduct = new LinkedHashMap<>();

    @JsonProperty("products")
    public List<ESLProduct> getProducts() {
        // A copy in insertion order, so adding to it does not change the configuration.
        return new ArrayList<>(ciToESLProduct.values());
    }

    @JsonProperty("products")
    public void setProducts(List<ESLProduct> products) {
        // A later product with the same id replaces the earlier one but keeps its position, so the
        // map can hold fewer products than the list.
        ciToESLProduct = new LinkedHashMap<>();
        for (ESLProduct product : products) {
            ciToESLProduct.put(product.getId(), product);
        }
    }

    /**
     * The enabled, then disabled, models of each product, in product order.
     */
    private List<ESLModel> allModels() {
        List<ESLModel> models = new ArrayList<>();
        for (ESLProduct product : ciToESLProduct.values()) {
            models.addAll(product.getAllModelsIncludingDisabled());
        }
        return models;
    }

    @JsonIgnore
    public Map<ConfigId, ESLModel> getCiToESLModel() {
        Map<ConfigId, ESLModel> result = new HashMap<>();
        for (ESLModel model : allModels()) {
            // With a duplicate id, the model met last, in product and then list order, is kept.
            result.put(model.getId(), model);
        }
        return result;
    }

    @JsonIgnore
    public Map<ConfigId, ESLView> getCiToESLView() {
        Map<ConfigId, ESLView> result = new HashMap<>();
        for (ESLModel model : allModels()) {
            for (ESLView view : model.getAllViews()) {
                // Views with equal ids collapse to one entry here, so getCiToESLField reads the
                // fields of only the last such view.
                result.put(view.getId(), view);
            }
        }
        return result;
    }

    @JsonIgnore
    public Map<ConfigId, ESLField> getCiToESLField() {
        Map<ConfigId, ESLField> result = new HashMap<>();
        for (ESLView view : getCiToESLView().values()) {
            for (ESLField field : view.getFields()) {
                result.put(field.getId(), field);
            }
        }
        return result;
    }

    @JsonIgnore
    public Map<ConfigId, ESLType> getCiToESLType() {
        Map<ConfigId, ESLType> result = new HashMap<>();
        for (ESLProduct product : ciToESLProduct.values()) {
            for (ESLType type : product.getConnectedEslTypes()) {
                result.put(type.getId(), type);
            }
        }
        return result;
    }

    @JsonIgnore
    public Map<Integer, ESLType> getEslTypeIdToESLType() {
        Map<Integer, ESLType> result = new HashMap<>();
        for (ESLType type : getCiToESLType().values()) {
            // Two types with the same eslTypeId leave one entry, and which one is not fixed,
            // because the source map is a HashMap.
            result.put(type.getEslTypeId(), type);
        }
        return result;
    }

    /**
     * The item properties that fields and conversion arguments read.
     */
    @JsonIgnore
    public Set<ItemPropertyId> getItemPropertiesInUse() {
        Set<ItemPropertyId> result = new HashSet<>();
        for (ESLField field : getCiToESLField().values()) {
            for (ESLFieldPresentation presentation : field.getPresentations()) {
                // Presentations and arguments without an item property are skipped, so the set
                // never holds null.
                if (presentation.getItemPropertyId() != null) {
                    result.add(presentation.getItemPropertyId());
                }
                for (ESLConversion conversion : presentation.getConversions()) {
                    for (ESLConversionArgument argument : conversion.getAllArguments()) {
                        if (argument.getItempropertyId() != null) {
                            result.add(argument.getItempropertyId());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Drops the products of poster labels.
     */
    public void removePosterConfigs() {
        // removeIf on the values view deletes the map entries; a product with no types, or whose
        // first type has no driver, has no display type and is kept.
        ciToESLProduct.values().removeIf(p -> p.getDisplayType() == EslDisplayType.POSTER);
    }
}
