/*
 * Holds two views for one label: the view previously loaded from the label database and the
 * primary view of a new view list. updateViews fills both and saves the new list.
 */
package se.tortevio.pricerlabel.request;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.exception.ESLFailStateException;

/**
 * Wrapper class to convey information between the classes for (1) responses to transmission and (2) updating label db
 */
public class PLRequestTypeDataViewTransmissionHandling extends PLRequestTypeDataNoOp {

	private ESLView listedView;
	private ESLView storedView;

	/**
	 * Order matters: the stored view is read before saveLoadedViews writes the new list, so
	 * storedView holds the earlier state. Before this runs, both getters return null.
	 */
	public void updateViews(final ValidESLBarcode label, final ViewList listedViews, CommonServices commonServices) throws ESLFailStateException {
		setStoredView(PLDBManager.getInstance().getLoadedView(label, commonServices));
		listedView = listedViews.getPrimaryView();
		PLDBManager.getInstance().saveLoadedViews(label, listedViews);
	}

	public ESLView getListedView() {
		return listedView;
	}

	private void setStoredView(ESLView storedView) {
		this.storedView = storedView;
	}

	public ESLView getStoredView() {
		return storedView;
	}


}
