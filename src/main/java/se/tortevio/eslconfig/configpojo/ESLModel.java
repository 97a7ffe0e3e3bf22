/*
 * Describes one model: timing in ms, orientation, split layout, its ordered views and a back
 * reference to its product. Views are filtered by type on every call, so the price, info and
 * overlay lists are always new lists that reflect the current views. IPF lookups compare ignoring
 * case and never match a view without an IPF. A poster product forces multi-item behaviour.
 * getUsedRegisters works out which label registers the views occupy and adds the LED register for
 * keep-alive.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ESLOrientation;
import se.tortevio.serverapi.enums.ViewType;

/**
 * A layout of a product: its views, how fast it flashes and scrolls, and how the label is split
 * between items.
 */
@Getter
@Setter
public class ESLModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private ConfigId id;
    private String name;
    /**
     * Flash and scroll times are in ms. ESLFieldGenerator turns them into 100 ms IR steps, capped
     * at 255.
     */
    private int flashOnTime;
    private int flashOffTime;
    private int scrollTime;
    private ESLOrientation orientation;
    private int horizontalSplits;
    private int verticalSplits;
    private int splitLineWidth;
    private boolean multiItem;
    private boolean isDefault;
    private boolean disabled;
    /**
     * Order matters here, because the first overlay view and the first price view are the ones
     * that lookups fall back to.
     */
    private List<ESLView> views = new ArrayList<>();
    @JsonIgnore
    private ESLProduct product;

    /**
     * The views of a model by IPF.
     */
    @Getter
    public static class ViewsInfo {
        private final Map<String, ESLView> priceViewsPerIpf = new LinkedHashMap<>();
    }

    public ESLModel() {
    }

    public ESLModel(ConfigId id, String name, int flashOnTime, int flashOffTime, int scrollTime, ESLOrientation orientation,
                    int horizontalSplits, int verticalSplits, int splitLineWidth, boolean multiItem) {
        this.id = id;
        this.name = name;
        this.flashOnTime = flashOnTime;
        this.flashOffTime = flashOffTime;
        this.scrollTime = scrollTime;
        this.orientation = orientation;
        this.horizontalSplits = horizontalSplits;
        this.verticalSplits = verticalSplits;
        this.splitLineWidth = splitLineWidth;
        this.multiItem = multiItem;
    }

    /**
     * The model an unlinked label is drawn with: no views and no product.
     */
    public static ESLModel eslModelForUnlink() {
        // Id -1, with all timing and split values zero. Having no product, it is neither a poster
        // nor multi-item.
        return new ESLModel(new ConfigId(-1), "Unlink", 0, 0, 0, ESLOrientation.DEGREES_0, 0, 0, 0, false);
    }

    /**
     * No registers; for requests that update none.
     */
    public static Set<Byte> getEmptyUsedRegisters() {
        // The set is immutable, so callers cannot add registers to it.
        return Collections.emptySet();
    }

    @JsonIgnore
    public List<ESLView> getAllViews() {
        // Returns the live list, not a copy, so changes made through it alter the model.
        return views;
    }

    private List<ESLView> getViews(ViewType type) {
        // Builds a new list on each call, in view order, leaving out views of other types.
        return views.stream().filter(v -> v.getType() == type).collect(Collectors.toList());
    }

    @JsonIgnore
    public List<ESLView> getPriceViews() {
        return getViews(ViewType.PRICE);
    }

    @JsonIgnore
    public List<ESLView> getInfoViews() {
        return getViews(ViewType.INFO);
    }

    /**
     * Null when the model has no overlay view.
     */
    @JsonIgnore
    public ESLView getOverlayView() {
        List<ESLView> overlays = getViews(ViewType.OVERLAY);
        // When several overlays exist, only the first is used.
        return overlays.isEmpty() ? null : overlays.get(0);
    }

    /**
     * The price view for the IPF, matched ignoring case. Without one, the first price view when
     * useFirstIfMissing is set, else null.
     */
    public ESLView getPriceView(String ipf, boolean useFirstIfMissing) {
        // With price views for IPFs A and B, ipf "b" returns the B view. Ipf "C", or a null ipf,
        // returns the A view with useFirstIfMissing and null without it.
        for (ESLView view : getPriceViews()) {
            if (view.getIpf() != null && view.getIpf().equalsIgnoreCase(ipf)) {
                return view;
            }
        }
        List<ESLView> priceViews = getPriceViews();
        return useFirstIfMissing && !priceViews.isEmpty() ? priceViews.get(0) : null;
    }

    /**
     * A null IPF matches any view of the type.
     */
    public boolean containsViewForIPF(ViewType type, String ipf) {
        for (ESLView view : getViews(type)) {
            // A null ipf needs only one view of the type to exist. A view without an IPF never
            // matches a given one.
            if (ipf == null || (view.getIpf() != null && view.getIpf().equalsIgnoreCase(ipf))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The views of the type for the IPFs, in the order of the IPFs; all views of the type when
     * ipfs is null. With onlyFirstFound, the views of the first IPF that has any.
     */
    public List<ESLView> getViewsPerIPF(ViewType type, List<String> ipfs, boolean onlyFirstFound) {
        if (ipfs == null) {
            return getViews(type);
        }
        List<ESLView> result = new ArrayList<>();
        for (String ipf : ipfs) {
            for (ESLView view : getViews(type)) {
                // A view matching two listed IPFs is added only once, and null entries in the list
                // match nothing. With ipfs [X, A] and views for A and B, the result is [A]. With
                // onlyFirstFound, the loop stops after the first IPF that adds a view.
                if (ipf != null && view.getIpf() != null && view.getIpf().equalsIgnoreCase(ipf) && !result.contains(view)) {
                    result.add(view);
                }
            }
            if (onlyFirstFound && !result.isEmpty()) {
                break;
            }
        }
        return result;
    }

    @JsonIgnore
    public ViewsInfo getViewsInfo() {
        ViewsInfo info = new ViewsInfo();
        for (ESLView view : getPriceViews()) {
            // Entries are keyed by the IPF exactly as stored, so a later price view with the same
            // IPF string replaces the earlier one.
            info.getPriceViewsPerIpf().put(view.getIpf(), view);
        }
        return info;
    }

    /**
     * The link positions the price views read items from.
     */
    @JsonIgnore
    public Set<Integer> getLinkPositions() {
        Set<Integer> positions = new TreeSet<>();
        for (ESLView view : getPriceViews()) {
            // The TreeSet gives distinct positions in ascending order, so a position read by
            // several views counts once.
            positions.addAll(view.getLinkPosistions());
        }
        return positions;
    }

    @JsonIgnore
    public int getItemPositions() {
        // Counts distinct positions, not items: positions 0 and 2 give 2.
        return getLinkPositions().size();
    }

    /**
     * A poster model shows all its items, at positions 0..n-1, whatever is stored. Any other multi
     * item model needs price views that read more than one link position.
     */
    @JsonIgnore
    public boolean isMultiItemSupported() {
        // && binds tighter than ||, so a poster model always qualifies. Any other model needs
        // multiItem set and at least two distinct link positions.
        return isPosterModel() || multiItem && getItemPositions() > 1;
    }

    public boolean isMultiItem() {
        // Replaces the Lombok getter, so a poster model reports multi-item even when the flag is
        // false.
        return multiItem || isPosterModel();
    }

    @JsonIgnore
    public boolean isPosterModel() {
        return product != null && product.getDisplayType() == EslDisplayType.POSTER;
    }

    /**
     * The first type of the model's product.
     */
    @JsonIgnore
    public ESLType getEslTypeForModel() {
        // Needs a product with at least one connected type; without one this call throws.
        return product.getConnectedEslTypesImmutable().get(0);
    }

    /**
     * The registers the model's views are stored in: the price pages the driver has and the info
     * views' config registers. The LED register is not one of them.
     */
    public Set<Byte> getUsedRegistersNoLed(ValidESLBarcode barcode, EslDriverType driver) {
        Set<Byte> registers = new TreeSet<>();
        // All price views share register 0. The driver's secondary price page is added only when
        // it has one and the label supports page switching.
        if (!getPriceViews().isEmpty()) {
            registers.add((byte) 0);
            Integer secondary = driver.getSecondaryPricePage();
            if (secondary != null && driver.hasFeature(EslFeature.PAGE_SWITCHING, barcode)) {
                registers.add(secondary.byteValue());
            }
        }
        for (ESLView view : getInfoViews()) {
            // Info views without a config register add nothing.
            if (view.getConfigRegister() != null) {
                registers.add(view.getConfigRegister());
            }
        }
        // Removed last, so even an info view configured on the LED register does not bring it in.
        // For example, price views plus an info view in register 3, without page switching, give
        // {0, 3}.
        registers.remove(ESLType.LED_CMD_REGISTER);
        return registers;
    }

    /**
     * The registers of getUsedRegistersNoLed, with the LED register added when the label joins
     * LED keep alive.
     */
    public Set<Byte> getUsedRegisters(boolean addToKeepAlive, EslDriverType driver, ValidESLBarcode barcode) {
        // getUsedRegistersNoLed builds a new TreeSet on every call, so adding the LED register
        // here leaves other results unchanged.
        Set<Byte> registers = getUsedRegistersNoLed(barcode, driver);
        if (addToKeepAlive) {
            registers.add(ESLType.LED_CMD_REGISTER);
        }
        return registers;
    }

    @Override
    public String toString() {
        // Prints the id and name only, leaving out the views and the product.
        return "ESLModel(" + id + ", " + name + ")";
    }
}
