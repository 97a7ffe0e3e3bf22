package se.tortevio.infrastructure;

import java.util.Collection;
import java.util.List;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.BasestationInfo;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverLocation;

/**
 * Manages base stations and their transceivers, and reports their state.
 */
public interface InfrastructureService {

    Collection<BasestationTypeEnt> getBasestationTypes();
    
    /**
     * The implementation compares trxName with transceiver hardware IDs and updates only the first
     * match.
     */
    void updateTrxLocation(String trxName, TransceiverLocation location); 

    public List<BasestationInfo> getAllBasestationInfos();

    /**
     * Throws IllegalArgumentException for a null or empty name; returns an empty list for an
     * unknown base station.
     */
    public List<TransceiverInfo>  getTransceivers(String bsName);

	/**
	 * Removes BaseStation.
	 *
	 * @param baseStationName
	 *            Address of BaseStation.
	 * @return True if BS was removed, false if BS is in use or could not be removed.
	 */
	public boolean removeBasestation(String baseStationName);
	
    /**
     * Edits the Address of BaseStation.
     *
     * @param baseStationName
     *            Name of BaseStation.
     * @param address
     *            Address to set.
     */
	public void editBaseStationAddress(String baseStationName, BasestationAddress address) throws InitializationException;
	
    /**
     * Edits the alias of BaseStation.
     *
     * @param baseStationName
     *            Name of BaseStation.
     * @param alias
     *            alias to set.
     */
	public void editBaseStationAlias(String baseStationName, String alias) throws InitializationException;

	/**
	 * The new base station is registered and booted at once.
	 */
	public void addBasestation(String name, String address, String baseStationAlias) throws InitializationException;
	
    /**
	 * Checks if a BaseStation with the given address exists.
     * @param address 
     * 				The address of the BaseStation we want to check.
	 * @return BaseStation with the given address exists or not.
	 */
    public boolean basestationExists(BasestationAddress address);

    /**
	 * Checks if a BaseStation with the given name exists.
	 * @param name 
	 * 				The name of the BaseStation we want to check.
	 * @return BaseStation with the given name exists or not.
	 */
    public boolean basestationExists(String name);
    
    /**
     * True when the scheduler has a current transceiver group.
     */
    public boolean isAnyTrxGroupTransmitting();
    
    /**
     * Counts base stations that are faulty or not connected.
     */
    public int getErrorBSCount();
    
    public String getCurrentTransmittingTrxGroupId();
    
    /**
     * Sums the transceivers across all base stations.
     */
    public int getNumberOfTransceivers();
    
    public int getNumberOfFaultyTransceivers();
}
