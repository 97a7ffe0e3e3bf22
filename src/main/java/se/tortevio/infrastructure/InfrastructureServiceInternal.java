package se.tortevio.infrastructure;

import java.util.List;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.TrxGroup;

/**
 * Server-side view that adds entity access, startup, callbacks and transceiver enable/disable.
 */
public interface InfrastructureServiceInternal extends InfrastructureService {
	/**
	 * Called after each base station registration or removal.
	 */
	public interface BasestationAddRemoveCallback {		
	    public void changeNumBasestations();
    }

	boolean isTransceiverDisabled(String bsName, TransceiverAddress address);
	
	/**
	 * The key must come from InfrastructureUtil.buildTransceiverKey so that isTransceiverDisabled
	 * can match it.
	 */
	void disableTransceiver(String key);
	
	void enableTransceiver(String key);


    /**
     * Initialize all Basestations, assume database is already initialized.
     */
    void init() throws InitializationException;
    
    /**
     * True only after init() has registered all stored base stations.
     */
    boolean isInitialized();

	void registerCallback(BasestationAddRemoveCallback cb);
        
        void notImplemented();

	/**
	 * Returns a read-only snapshot.
	 */
	public List<Basestation> getBasestations();

	public void bootAll();
	
    /**
     * Add TRX to database
     */
    public Transceiver saveTransceiver(Transceiver trx);
    
    /**
     * Delete TRX from database
     */
    public void deleteTransceiver(Transceiver trx);
    
    /**
     * Retrieve BST by address
     */
    public Basestation getBasestationByAddress(BasestationAddress address);
    
    /**
     * Retrieve BST by name
     */
    public Basestation getBasestationByName(String name);    
    
    /**
     * Gets the TrxGroup, if any, currently transmitting
     */
    TrxGroup getTransmittingGroup();


}
