package se.tortevio.pricerlabel.request;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

/*
 * Lets a priority change set the priority and get the barcode belonging to the resource.
 */
public interface PriorityOwner {

    public void setPriority(final TransmissionPriority priority);

    public TransmissionPriority getPriority();

    /**
     * Read by PriorityChangeDecider when it logs a change that no decider handles.
     */
    public ValidESLBarcode getBarcode();

}
