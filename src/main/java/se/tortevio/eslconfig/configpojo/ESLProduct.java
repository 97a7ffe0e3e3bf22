/*
 * Holds one product's label types and its models in two lists, enabled and disabled, and sets each
 * member's back reference to the product whenever a member is added or a list is replaced. The
 * default model, whether a model id belongs to the product, and its display type are all read from
 * these lists on each call.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * A product: the label types it is made of and its models. Disabled models are kept apart, so the
 * model list holds the models in use.
 */
@Getter
@Setter
public class ESLProduct implements Serializable {

    private static final long serialVersionUID = 1L;

    private ConfigId id;
    private String name;
    private List<ESLType> connectedEslTypes = new ArrayList<>();
    /**
     * addEslModel keeps this list apart from disabledModels by filing a model according to its
     * disabled flag at the moment it is added; a model whose flag changes later stays in the list
     * it was put in.
     */
    private List<ESLModel> models = new ArrayList<>();
    private List<ESLModel> disabledModels = new ArrayList<>();

    public ESLProduct() {
    }

    public ESLProduct(String name) {
        this(new ConfigId(-1), name);
    }

    public ESLProduct(ConfigId id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Sets the back references after the product is read.
     */
    public void setModels(List<ESLModel> models) {
        // The given list itself is stored, not a copy, so later changes the caller makes to it
        // show in the product.
        this.models = models;
        models.forEach(m -> m.setProduct(this));
    }

    public void setDisabledModels(List<ESLModel> disabledModels) {
        this.disabledModels = disabledModels;
        disabledModels.forEach(m -> m.setProduct(this));
    }

    public void setConnectedEslTypes(List<ESLType> connectedEslTypes) {
        this.connectedEslTypes = connectedEslTypes;
        connectedEslTypes.forEach(t -> t.setProduct(this));
    }

    /**
     * The models in use, as the product holds them.
     */
    @JsonIgnore
    public List<ESLModel> getAllModels() {
        // Returns the live list, so changes made through it alter the product and skip the back
        // reference that addEslModel sets.
        return models;
    }

    @JsonIgnore
    public List<ESLModel> getAllModelsIncludingDisabled() {
        // A new list is built on each call, with the enabled models first.
        List<ESLModel> all = new ArrayList<>(models);
        all.addAll(disabledModels);
        return all;
    }

    @JsonIgnore
    public List<ESLType> getConnectedEslTypesImmutable() {
        // A read-only view of the live list, so types added later by addEslType still show in it.
        return Collections.unmodifiableList(connectedEslTypes);
    }

    public void addEslModel(ESLModel model) {
        model.setProduct(this);
        if (model.isDisabled()) {
            disabledModels.add(model);
        } else {
            models.add(model);
        }
    }

    /**
     * Removes the model from whichever list holds it, matched by equals; the model's product
     * reference is left as it was.
     */
    public void removeEslModel(ESLModel model) {
        models.remove(model);
        disabledModels.remove(model);
    }

    public void addEslType(ESLType type) {
        type.setProduct(this);
        connectedEslTypes.add(type);
    }

    /**
     * The default model, or null when none is marked.
     */
    @JsonIgnore
    public ESLModel getDefaultModel() {
        // Only enabled models are searched; when several are marked, the first in list order wins.
        return models.stream().filter(ESLModel::isDefault).findFirst().orElse(null);
    }

    public boolean isModelSupported(ConfigId modelId) {
        // Disabled models count as supported here, unlike in getDefaultModel.
        return getAllModelsIncludingDisabled().stream().anyMatch(m -> m.getId().equals(modelId));
    }

    /**
     * The display type of the driver of the first type; null without one.
     */
    @JsonIgnore
    public EslDisplayType getDisplayType() {
        // Only the first connected type is read, so a product whose types have different drivers
        // reports the first one's display type.
        if (connectedEslTypes.isEmpty() || connectedEslTypes.get(0).getDriver() == null) {
            return null;
        }
        return connectedEslTypes.get(0).getDriver().getDisplayType();
    }

    @Override
    public String toString() {
        return "ESLProduct(" + id + ", " + name + ")";
    }
}
