package se.tortevio.pricerlabel;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.serverapi.enums.ViewType;

/**
 * Contains a list of views that will be displayed when updating a Label.
 */
public class ViewList implements Iterable<ESLView> {

    private ESLView primaryView;
    private List<ESLView> infoViews;
    private List<ESLView> pendingViews;

    private ViewList() {
    }

    /**
     * Builds a list with only the given view as primary and no info views. The pending queue
     * starts as just that view.
     */
    public static ViewList fromView(ESLView ESLView) {
        ViewList viewList = new ViewList();
        viewList.primaryView = ESLView;
        viewList.infoViews = new ArrayList<>();
        // Must run after primaryView and infoViews are set. getAllViews calls addAll on infoViews
        // and would throw on null. It returns a fresh list, so taking pending views never changes
        // primaryView or infoViews.
        viewList.pendingViews = viewList.getAllViews();
        return viewList;
    }

    public static ViewList fromModel(ESLModel model, List<String> sentIPFs, CommonServices commonServices, boolean sentExtIPF) {

        List<String> ipfs = new ArrayList<>(sentIPFs.size());

        // Add the ipfs to the list, an ipf that is not set is replaced by the configured default
        for (String ipf : sentIPFs) {
            // Null and empty entries are replaced one for one, so ipfs keeps the order and count
            // of sentIPFs.
            if (ipf == null || ipf.length() == 0) {
                ipfs.add(commonServices.getConfigService().getDescription());
            } else {
                ipfs.add(ipf);
            }
        }
        ViewList viewList = new ViewList();
        // Only the first PRICE view for the given IPFs is used. An empty result fails here.
        viewList.setPrimaryView(model.getViewsPerIPF(ViewType.PRICE, ipfs, sentExtIPF).get(0));
        viewList.setInfoViews(model.getViewsPerIPF(ViewType.INFO, null, false));
        viewList.pendingViews = viewList.getAllViews();
        return viewList;
    }

    /**
     * Drops the info views, so the pending queue becomes just the primary view again.
     */
    public void reset() {
        this.infoViews = ImmutableList.of();
        this.pendingViews = getAllViews();
    }

    /**
     *
     * @return The "main" price view of the label
     */
    public ESLView getPrimaryView() {
        return primaryView;
    }

    private void setPrimaryView(ESLView primaryView) {
        this.primaryView = primaryView;
    }

    /**
     * @return A list of configured informative views for the label model
     */
    public List<ESLView> getInfoViews() {
        return infoViews;
    }

    private void setInfoViews(List<ESLView> infoViews) {
        this.infoViews = infoViews;
    }

    /**
     * A new list on every call, primary view first, then info views in their configured order.
     */
    public List<ESLView> getAllViews() {
        List<ESLView> allViews = new ArrayList<>();
        allViews.add(getPrimaryView());
        allViews.addAll(getInfoViews());
        return allViews;
    }

    /**
     * @return Pulls another view out of the pending list, first the primary view, then the info views and finally empty
     */
    public Optional<ESLView> takeNextPendingView() {
        if (pendingViews.isEmpty()) {
            return Optional.empty();
        }
        // Removes from the front, so the primary view is always taken before any info view.
        return Optional.of(pendingViews.remove(0));
    }

    @Override
    public String toString() {
        return getAllViews().toString();
    }

    @Override
    public Iterator<ESLView> iterator() {
        // Iterates over a copy, so changes made through the iterator do not affect this list.
        return getAllViews().iterator();
    }
}
