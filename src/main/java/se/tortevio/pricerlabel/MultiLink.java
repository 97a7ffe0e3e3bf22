/*
 * Holds every item linked to one label barcode under one config id, keyed by link order, with each
 * order's link properties kept in a parallel map. addLink writes both maps under the same order.
 * The barcode and config id are fixed at construction, while the transmission group can be set
 * later.
 */
package se.tortevio.pricerlabel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.serverapi.ec.ConfigId;

public class MultiLink {
    private final Map<Integer, ValidItemId> itemIds = new HashMap<Integer, ValidItemId>();
    private final ConfigId configId;
    private TrxGroup trxGroup;
    private final ValidESLBarcode barcode;

    private final Map<Integer, LinkProperties> linkProperties = new HashMap<Integer, LinkProperties>();

    public MultiLink(ValidESLBarcode barcode, ConfigId configId) {
        this.barcode = barcode;
        this.configId = configId;
    }

    /**
     * The given maps are copied into this object's own maps, so later changes to the caller's maps
     * do not reach it.
     */
    public MultiLink(ValidESLBarcode barcode,
                     ConfigId configId,
                     Map<Integer, ValidItemId> itemIds,
                     Map<Integer, LinkProperties> props) {
        this.barcode = barcode;
        this.itemIds.putAll(itemIds);
        this.configId = configId;
        this.linkProperties.putAll(props);
    }

    /**
     * Reusing an existing order replaces both the item and its properties for that order.
     */
    public void addLink(Integer order, ValidItemId itemId, LinkProperties linkProperties) {
        this.itemIds.put(order, itemId);
        this.linkProperties.put(order, linkProperties);
    }

    public Map<Integer, ValidItemId> getItemIds() {
        // Returns a snapshot built with Guava, so later addLink calls do not show up in it. A null
        // item id would make the build throw.
        return new ImmutableMap.Builder<Integer, ValidItemId>().putAll(itemIds).build();
    }

    public Set<ValidItemId> getItemIdSet() {
        // Duplicate items collapse: one item linked at orders 1 and 2 yields a set of size 1,
        // while getLinkCount returns 2.
        return new ImmutableSet.Builder<ValidItemId>().addAll(itemIds.values()).build();
    }

    public int getLinkCount() {
        return itemIds.size();
    }

    public Map<Integer, LinkProperties> getLinkProperties() {
        // Returns the internal map itself, so changes made through it alter this multi-link.
        return linkProperties;
    }

    @Override
    public String toString() {
        return "MultiLink(itemIds=" + itemIds + ", barcode=" + getBarcode() + ", linkProperties=" + getLinkProperties() + ")";
    }

    public ConfigId getConfigId() {
        return configId;
    }

    public TrxGroup getTrxGroup() {
        // Null until setTrxGroup is called; neither constructor sets it.
        return trxGroup;
    }

    public void setTrxGroup(TrxGroup trxGroup) {
        this.trxGroup = trxGroup;
    }

    public ValidESLBarcode getBarcode() {
        return barcode;
    }
}
