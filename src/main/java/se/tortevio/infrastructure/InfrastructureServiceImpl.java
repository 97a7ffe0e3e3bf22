/*
 * Keeps an in-memory list of base stations loaded from the database and coordinates them with the
 * transmission group service, the scheduler and server alerts. init must run before the lookups,
 * because it creates the DAOs and fills the list. Every station goes through registerBasestation,
 * which attaches listeners, resolves the station's type, initialises it and adds it to the list.
 * Removing a station stops its engine, detaches it, and deletes it and its transceivers in one
 * transaction; it then clears its alert and reschedules. Transceiver saves, deletes and location
 * updates each run in their own transaction, and a failure rolls back and is rethrown unchecked. A
 * set of disabled transceiver keys lives here, and every change to that set notifies the
 * scheduler.
 */
package se.tortevio.infrastructure;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.BasestationInfo;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverLocation;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.basestation.BSTypeCollection;
import se.tortevio.infrastructure.basestation.SerialPortManager;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.infra.InfraBasestationDAO;
import se.tortevio.jpa.dao.infra.InfraTransceiverDAO;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.plframetransmission.scheduling.TransmissionScheduler;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service("InfrastructureService")
public class InfrastructureServiceImpl extends TransactionBaseImpl implements InfrastructureServiceInternal {
    
	private static final Logger logger = LogManager.getLogger(InfrastructureServiceImpl.class);

    private final SystemParameterInternal systemParameter;
    private final BSTypeCollection bsTypeCollection;
    private final ServerAlertServiceInternal serverAlertService;
    private final TransmissionScheduler transmissionScheduler;
    private final TrxGroupService trxGroupService;
    
    /**
     * Created in init rather than injected, so they stay null until init runs.
     */
    private InfraBasestationDAO basestationDAO;
    private InfraTransceiverDAO transceiverDAO;
    /**
     * Filled by init through registerBasestation. Lookups and counts scan this list linearly, and
     * getBasestations hands out a read-only copy of it.
     */
    protected List<Basestation> basestations;
    /**
     * Built in init and attached to every registered station, so each station update is merged
     * into the database.
     */
    private Basestation.BasestationUpdateListener basestationListener;
    /**
     * Each callback gets changeNumBasestations whenever a station is registered or removed.
     */
    private List<BasestationAddRemoveCallback> callbacks = new ArrayList<>();
    
    /**
     * Set to true only after init has registered every stored station without throwing.
     */
    private boolean initialized = false;

    @Autowired
    public InfrastructureServiceImpl(SystemParameterInternal systemParameter,
            BSTypeCollection bsTypeCollection,
            ServerAlertServiceInternal serverAlertService,
            TransmissionScheduler transmissionScheduler,
            TrxGroupService trxGroupService) {
    	
        this.systemParameter = systemParameter;
        this.bsTypeCollection = bsTypeCollection;
        this.serverAlertService = serverAlertService;
        this.transmissionScheduler = transmissionScheduler;
        this.trxGroupService = trxGroupService;
        
        // Passes this service to the group service during construction, while the station list is
        // still null and the DAOs are not yet created.
        this.trxGroupService.initialize(this);
    }

    @Override
    public void registerCallback(BasestationAddRemoveCallback callback) {
        callbacks.add(callback);
    }
    
    @Override
    public void init() throws InitializationException {
    	
        // Types are loaded first because registerBasestation resolves each station's type from
        // this collection.
        bsTypeCollection.loadTypes();

        SerialPortManager.installShutdownHook();

        
        this.basestationDAO = new InfraBasestationDAO();
        this.transceiverDAO = new InfraTransceiverDAO();
                
        // Creating a BaseStation Listener used to make changes persistent
        this.basestationListener = updatedBasestation -> {
			// Each station update is merged in its own transaction. A failure rolls back and is
			// rethrown as a RuntimeException, and the transaction is ended either way.
			try {
                requireTransaction();
                basestationDAO.merge(updatedBasestation);
            } catch (Exception e) {
            	rollbackTransaction();
                throw new RuntimeException("Failed to save base station entity.", e);
            } finally {
            	endTransaction();
            }
        };
           
        
        // Add and register BaseStations
        basestations = new ArrayList<>();

        // Registering a stored station attaches its listeners, sets its type, initialises it and
        // fires the callbacks.
        for (Basestation basestation : this.basestationDAO.getAll()) {
        	registerBasestation(basestation);
        }
        endTransaction();
        this.initialized = true;
    }

	@Override
	public void notImplemented() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public Basestation getBasestationByName(String bsName) {
    	// Names are matched ignoring case and the first match wins, or null if none matches.
    	// bsName must be non-null because the comparison is called on it.
    	return basestations
    		.stream()
    		.filter(bs -> bsName.equalsIgnoreCase(bs.getName()))
    		.findFirst()
    		.orElse(null);
	}
	
	@Override
	public Basestation getBasestationByAddress(BasestationAddress address) {
    	// Addresses are matched as strings ignoring case, so both the address object and its
    	// address string must be non-null.
    	return basestations
    		.stream()
    		.filter(bs -> address.getAddress().equalsIgnoreCase(bs.getAddress()))
    		.findFirst()
    		.orElse(null);
	}

	@Override
    public boolean basestationExists(BasestationAddress address) {
        return getBasestationByAddress(address) != null;
    }

	@Override
    public boolean basestationExists(String name) {
        return getBasestationByName(name) != null;
    }
    
    @Override
    public boolean removeBasestation(String baseStationName) {
    	// The argument is wrapped as an address and looked up by address. editBaseStationAddress
    	// accordingly passes the station's current address.
    	Basestation bs = getBasestationByAddress(new BasestationAddress(baseStationName));
    	    	
		if (bs == null) {
			// An unknown station throws, whereas false means the station is in use or a database
			// error occurred.
			throw new IllegalArgumentException("Basestation " + baseStationName + " does not exist!");
		}

		try {
			requireTransaction();
	
			// A station that still belongs to a group is left untouched and reported as not
			// removed.
			if (trxGroupService.hasBasestation(bs)) {
				logger.warn("L52124 : Trying to remove a basestation that is in use. BS name " + bs.getName());
				return false;
			}
			
			// Disable BS
			bs.getTransmissionEngine().stop();
			// The station leaves the groups and the in-memory list before the database rows are
			// touched.
			trxGroupService.removeBasestation(bs);
			basestations.remove(bs);
			
			// Remove from DB
			Basestation foundBs = basestationDAO.find(bs.getName(), true);
			this.basestationDAO.remove(foundBs);
			
			// Transceiver rows are found by the station's name, so every row tied to that name is
			// deleted.
			for (Transceiver trx : this.transceiverDAO.getAllforBS(foundBs.getName())) {
				this.transceiverDAO.remove(trx);
			}       
				
			// Remove Server Alert
			this.serverAlertService.addOrRemoveAlert(new ServerAlert(AlertSeverity.OK, AlertName.Infrastructure, false, "alert.message.bs.fail", new Object[]{foundBs.getName()}));
			// Update number of BS:s on the manage Alert
			callbacks.forEach(cb -> cb.changeNumBasestations());

			// Reloads the group keyed by the removed station's name, then lets the scheduler pick
			// its next transmission from the reduced set.
			trxGroupService.loadTrxGroup(foundBs.getName());
			transmissionScheduler.scheduleNext();

			return true;
		} catch (PricerDBException e) {
			logger.error("L52125 : Failed to remove basestation from database.", e);
			rollbackTransaction();
		} finally {
        	endTransaction();
		}

    	return false;
    }

	@Override
	public List<Basestation> getBasestations() {
		// Returns a snapshot that callers cannot modify. Later registrations or removals do not
		// show in a copy already handed out.
		return Collections.unmodifiableList(new ArrayList<>(this.basestations));
	}
	
	/**
	 * Listeners run in attachment order: persistence first, then dropping a FAULTY station from
	 * its groups, then a group refresh on every update. If type resolution or init throws, the
	 * station is not added to the list and no callback fires, but its listeners stay attached.
	 */
	private void registerBasestation(Basestation bs) throws InitializationException {		
		bs.addListener(basestationListener);
		bs.addListener(updatedBasestation -> {
			if (updatedBasestation.getState() == BasestationState.FAULTY) {
				trxGroupService.removeBasestation(updatedBasestation);
			}
		});
		bs.addListener(updatedBasestation -> {			
			trxGroupService.refresh();
		});
		
		bs.setType(bsTypeCollection.getTypeForHwid(bs.getHardwareId(), bs.getSoftwareId()));
        bs.init(systemParameter);
		
        basestations.add(bs);
		callbacks.forEach(cb -> cb.changeNumBasestations());
	}

	@Override
	public void bootAll() {
	    // Boots every registered station in list order.
	    for (Basestation b : this.basestations) {
            b.boot();
        }
	}
				
    @Override
    public void addBasestation(String name, String address, String baseStationAlias) throws InitializationException {
        // Besides name, address and alias, the new entity gets an empty string, two nulls, zero
        // values, NOT_CONNECTED and false. This method makes no DAO call; the station is only
        // registered and booted.
        Basestation basestation = new Basestation(name, address, "", null, null, Long.valueOf(0), 0, BasestationState.NOT_CONNECTED, false, baseStationAlias);
        registerBasestation(basestation);
        // Boot comes after registration, so the listeners are already attached if booting updates
        // the station.
        basestation.boot();
    }
    
    @Override
    public Transceiver saveTransceiver(Transceiver transceiver) {
		try {
            requireTransaction();
            
			// Check if the TRX exists in another BS, remove it there if it is the case
			Transceiver bsTransceiver = null;

			// A stored row with the same hardware id is looked for only when the id is non-empty.
			if (transceiver.getHardwareID() != null && transceiver.getHardwareID().length() > 0) {
				bsTransceiver = this.transceiverDAO.getTrxByHwId(transceiver.getHardwareID());
			}

			// If the stored row has a different address, or the same address under a different
			// station, it is deleted, flushed and dropped from its station's engine before the
			// merge. Example: id X stored at address A on S1 and saved at address B, or saved at A
			// on S2; in both cases the old row goes.
			if(bsTransceiver != null && !bsTransceiver.getTransceiverAddress().equals(transceiver.getTransceiverAddress())) {
				removeTransceiverFromEngine(bsTransceiver);
			} else if (bsTransceiver != null && !bsTransceiver.getBsName().equals(transceiver.getBsName())) {				
				removeTransceiverFromEngine(bsTransceiver);
			} 
			
			// Returns the transceiver as given back by the DAO merge.
			return this.transceiverDAO.merge(transceiver);
        } catch (Exception e) {
        	rollbackTransaction();
            throw new RuntimeException("Failed to save TRX", e);
        } finally {
        	endTransaction();
		}
	}
    
    /**
     * Flushes so the delete reaches the database before the caller merges the replacement row with
     * the same hardware id. The owning station is looked up by name and dereferenced, so it must
     * be registered.
     */
    private void removeTransceiverFromEngine(Transceiver trx) throws PricerDBException {
		this.transceiverDAO.remove(trx);
		this.transceiverDAO.flush();
		
		Basestation baseStation = getBasestationByName(trx.getBsName());
		baseStation.getIRTransmissionEngine().removeTransceiver(trx.getTransceiverAddress());
    }
    
	@Override
	public void deleteTransceiver(Transceiver transceiver) {
		
		try {
	        requireTransaction();
	        
        	// The row is reloaded by id and removed; only the database is changed, and no
        	// transmission engine is updated here.
        	Transceiver trx = transceiverDAO.find(transceiver.getTrxID(), true);
        	this.transceiverDAO.remove(trx);            
                           		
        } catch (Exception e) {
        	rollbackTransaction();
    		throw new RuntimeException("Failed to delete TRX", e);	
        } finally {
        	endTransaction();
		}
			
	}
	
	@Override
	public void updateTrxLocation(String tid, TransceiverLocation location) {
		
		try {
	        requireTransaction();
	        
			// The label lets the first hardware-id match break out of both loops, so at most one
			// transceiver is updated. An id that matches nothing changes nothing and raises no
			// error.
			truetab:
	        for (Basestation bs : this.getBasestations()) {
				
	        	 // The live engine objects are updated before the merge, so the in-memory location
	        	 // matches what is stored.
	        	 for (Transceiver trx : bs.getTransmissionEngine().getTransceivers()) {
					if (trx.getHardwareID() != null && trx.getHardwareID().equals(tid)) {
						trx.setLocation(location);		
						
						this.transceiverDAO.merge(trx);
	
						break truetab;
					}
				} 	         	        
			}
	        
        } catch (Exception e) {
        	rollbackTransaction();
    		throw new RuntimeException("Failed to update TRX location", e);	
        } finally {
        	endTransaction();
		}
		
	}
	
 
	@Override
	public Collection<BasestationTypeEnt> getBasestationTypes() {

        return this.bsTypeCollection.getTypes();
	}
	
	@Override
	public void editBaseStationAddress(String baseStationName, BasestationAddress address) throws InitializationException {
		// Looked up by name here, while removeBasestation below receives the station's current
		// address.
		Basestation bs = getBasestationByName(baseStationName);
		
		if (bs == null) {
			throw new InitializationException("Basestation " + baseStationName + " does not exist!");
		}

		String alias = bs.getAlias();

		// An address change is done by removing and re-adding the station, and the alias is read
		// beforehand so it carries over. If removal returns false, the method returns without
		// error and the station keeps its old address.
		boolean result = removeBasestation(bs.getAddress());
		
		if (result) {
			addBasestation(baseStationName, address.getAddress(), alias);
		}
	}
	
	@Override
	public void editBaseStationAlias(String baseStationName, String alias) throws InitializationException {
		Basestation bs = getBasestationByName(baseStationName);
		
		if (bs == null) {
			throw new InitializationException("Basestation " + baseStationName + " does not exist!");
		}
		
		// Only the registered entity is changed; this method makes no DAO call.
		bs.setAlias(alias);
	}
	
    @Override
    public List<BasestationInfo> getAllBasestationInfos() {
        List<BasestationInfo> list = new ArrayList<>();
        
		for (Basestation basestation : this.getBasestations()) {
							
			String descriptionName;
			
			// A stored description is used only for an UNKNOWN type with a non-empty description.
			// Example: an UNKNOWN type with description "X" gives "X", while any known type gives
			// the type's own description.
			if (basestation.getType().getBsType() == BasestationTypes.UNKNOWN && !basestation.getDescriptionName().isEmpty()) {
				descriptionName = basestation.getDescriptionName();
			} else {
				descriptionName = basestation.getType().getBsDescription();				
			}
			
			// Missing hardware or software ids are shown as UNKNOWN. The flag after the infra
			// heavy time is always true, and the kind is always IR.
			list.add(new BasestationInfo(
					basestation.getName(),
					basestation.getBasestationAddress(),
					basestation.getHardwareId() == null ? "UNKNOWN" : basestation.getHardwareId(),
 					basestation.getSoftwareId() == null ? "UNKNOWN" : basestation.getSoftwareId(),
 					basestation.getState(),
 					basestation.getFailTime(),
 					basestation.getInfraHeavyTime(),
 					true,
 					descriptionName,
					"IR",
					basestation.getAlias(),
					basestation.getType().getNumOfPorts(),
					basestation.isSupportedByLicense()));
		}

        return list;
    }
    
    @Override
	public List<TransceiverInfo> getTransceivers(String bsName) {
		
		// A null or empty name throws. An unknown name, or a station without an engine, yields a
		// new empty list.
		if (Strings.isNullOrEmpty(bsName)) {
			logger.error("L66021 : Base station name must be specified");
			throw new IllegalArgumentException("Base station name must be specified");
		}
    	
		Basestation bs = getBasestationByName(bsName);

		if (bs != null && bs.getTransmissionEngine() != null) {				
			List<TransceiverInfo> transceiverList = bs
					.getTransmissionEngine()
					.getTransceivers()
					.stream()
					.map(Transceiver::getInfo)
					.collect(Collectors.toList());
			
			return transceiverList;
		}
		
    	return new ArrayList<>();
    }

    @Override
    public int getErrorBSCount() {
    	// Counts stations whose state is faulty or not connected, taken from a snapshot copy.
    	return (int) getBasestations().stream().filter(bs -> bs.getState().isFaultyOrNotConnected()).count();
    }
    
    @Override
    public TrxGroup getTransmittingGroup() {
    	return transmissionScheduler.currentTrxGroup();
    }

    @Override
    public String getCurrentTransmittingTrxGroupId() {
    	TrxGroup group = transmissionScheduler.currentTrxGroup();
    	
    	// Returns null when no group is transmitting.
    	return group == null ? null : group.toKeyString();
    }
    
    @Override 
    public boolean isAnyTrxGroupTransmitting() {
    	return getTransmittingGroup() != null;
    }
    
    /**
     * Holds keys from InfrastructureUtil.buildTransceiverKey. The set is kept only in memory, so
     * it starts empty after every construction.
     */
    private Set<String> disabledTransceivers = new HashSet<> ();
	
	@Override
	public boolean isTransceiverDisabled(String bsName, TransceiverAddress address) {
		return disabledTransceivers.contains(InfrastructureUtil.buildTransceiverKey(bsName, address));
	}

	@Override
	public void disableTransceiver(String key) {
		disabledTransceivers.add(key);
		// The scheduler is notified on every call, even when the key was already present; the same
		// holds for enableTransceiver when the key is absent.
		transmissionScheduler.onConduitStateChange();
	}

	@Override
	public void enableTransceiver(String key) {
		disabledTransceivers.remove(key);
		transmissionScheduler.onConduitStateChange();
	}
	
	@Override
	public int getNumberOfTransceivers() {
		// Sums transceiver counts over the live list. Every station must have an engine here,
		// unlike getTransceivers, which checks for one.
		return basestations.stream()
				.map(b -> b.getTransmissionEngine().getTransceivers())
				.mapToInt(t -> t.size())
				.sum();
	}
	
	@Override
	public int getNumberOfFaultyTransceivers() {
		// Flattens all stations' transceivers and counts those in state FAULTY.
		return (int) basestations.stream()
				.map(b -> b.getTransmissionEngine().getTransceivers())
				.flatMap(t -> t.stream())
				.filter(t -> t.getState() == TransceiverState.FAULTY)
				.count();
	}

    /**
     * Leaves every injected collaborator null, so methods that use them cannot run on such an
     * instance.
     */
    public InfrastructureServiceImpl() {
        systemParameter = null;
        bsTypeCollection = null;
        serverAlertService = null;
        transmissionScheduler = null;
        trxGroupService = null;
    }

	@Override
	public boolean isInitialized() {
		// True only once init has finished without throwing.
		return initialized;
	}
	
}
