/*
 * Declares the operations for managing transceiver groups and the transmission requests sent
 * through them. Callers can list all, active or cached groups, and find groups by basestation and
 * addresses or by label barcode. They can also check whether a basestation is known. Lifecycle
 * operations initialize from an infrastructure service, load a group from an address-key string,
 * refresh, and drop a basestation. Requests go in through a normal or an urgent submit, and either
 * may throw TransmissionRequestAddException.
 */
package se.tortevio.plframetransmission;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public interface TrxGroupService {

    Collection<TrxGroup> getAllTrxGroups();

    List<TrxGroup> findTrxGroupsByAddresses(Basestation basestation, List<TransceiverAddress> transceiverAddresses);

    void initialize(InfrastructureServiceInternal infrastructureServiceInternal);

    void loadTrxGroup(String transceiverAddressesKey);

    void refresh();

    void removeBasestation(Basestation basestation);

    void submitRequest(PLFTRequest plftRequest) throws TransmissionRequestAddException;

    void submitUrgentRequest(PLFTRequest plftRequest) throws TransmissionRequestAddException;

    Collection<TransmissionConduit> getTransmissionConduits();

    Collection<TransmissionConduit> getActiveConduits();

    Collection<TrxGroup> getActiveTrxGroups();

    List<TrxGroup> getCachedTrxGroups();

    /**
     * Gives every group a label's request of the given type should use, while findTrxGroupFor
     * yields at most one group, wrapped in an Optional.
     */
    List<TrxGroup> getTrxGroupsFor(ValidESLBarcode barcode, PLRequestType requestType);

    Optional<TrxGroup> findTrxGroupFor(ValidESLBarcode barcode);

    boolean hasBasestation(Basestation basestation);
}
