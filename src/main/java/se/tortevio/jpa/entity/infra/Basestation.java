/*
 * Persists a base station row and attaches runtime state to it that is not stored: the
 * transmission engine, the type derived from the hardware and software ids, and update listeners.
 * init loads the station's transceivers and builds the IR transmission engine; boot, addTrx and
 * fail treatment rely on that engine. State reports go through a lazily created StateListener,
 * which locks the instance, raises or clears server alerts in setState, and then notifies
 * listeners. Changing the ids recomputes the type. A change of infrastructure type drops the
 * engine.
 */
package se.tortevio.jpa.entity.infra;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.basestation.BSTypeCollection;
import se.tortevio.infrastructure.basestation.StateListener;
import se.tortevio.infrastructure.basestation.TransmissionEngine;
import se.tortevio.infrastructure.basestation.TransmissionEngineStarter;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;
import se.tortevio.jpa.dao.infra.InfraTransceiverDAO;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.plframetransmission.CalibrationServiceInternal;
import se.tortevio.plframetransmission.IBasestation;
import se.tortevio.plframetransmission.TransmissionTimeCounterService;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Entity
@Table(name = "basestation")
@NamedQuery(name = Basestation.QUERY_FIND_ALL,
            query = "SELECT b FROM Basestation b")
@Getter
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public class Basestation implements Serializable, IBasestation, Comparable<Basestation> {
    
    /**
     * Called after changes to the state, address, ids, alias or fail count.
     */
    public static interface BasestationUpdateListener {
        void stateChanged(Basestation bs);
    }
    
    private static final Logger log = LogManager.getLogger(Basestation.class);
    private static final long serialVersionUID = 1L;
    
    public static final String QUERY_FIND_ALL = "BasestationQueries.FindAll";
    
    /**
     * These listeners are not persisted and run synchronously on the caller's thread, in the order
     * they were added.
     */
    @Transient
    @Getter(AccessLevel.NONE)
    private List<BasestationUpdateListener> listeners = new ArrayList<>();
    
    /**
     * The name is the primary key and the only field used in equals, hashCode and compareTo.
     */
    @Id
    @Column(name = "BSNAME")
    @EqualsAndHashCode.Include
    @ToString.Include
    private String name;
    
    @Column(name = "BSADDRESS")
    @NonNull
    private String address;
    @Column(name = "BSHWID")
    private String hardwareId;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BSFAILTIME")
    private Date failTime;
    @Column(name = "BSSWID")
    private String softwareId;
    @Column(name = "INFRAHEAVYTIME")
    private Long infraHeavyTime;
    @Column(name = "BSFAIL_COUNT")
    private Integer failCount;
    /**
     * Stored by ordinal, so reordering the BasestationState constants changes the meaning of rows
     * already saved.
     */
    @Column(name = "BSSTATUS")
    @Enumerated(EnumType.ORDINAL)
    @NonNull 
    @ToString.Include
    private BasestationState state;
    @Column(name = "BSALIAS")
    private String alias;
    
    /**
     * Transient, so it is not loaded from the table; only the full constructor sets it.
     */
    @Transient
    private boolean autoreboot;

    @Transient
    private TransmissionEngine transmissionEngine;
    @Transient
    private BasestationTypeEnt type;
    @Transient
    private String descriptionName = "";
    @Transient
    private StateListener stateListener = null; // created lazily in getStateListener()
    @Transient
    @Getter @Setter
    @ToString.Include
    private boolean supportedByLicense = true;
    @Transient
    @Getter @Setter
    private int frameSeparationTime;
    
    @ConstructorProperties( { "bsName", "bsAddress",
                              "bsHwid", "bsFailTime",
                              "bsSwid", "infraHeavyTime",
                              "bsFailCount", "status",
                              "autoreboot", "bsAlias"
    })
    public Basestation(String bsName, @NonNull String bsAddress, String bsHwid, Date bsFailTime, String bsSwid, Long infraHeavyTime,
            int bsFailCount, BasestationState status, boolean autoreboot, String bsAlias) {
        // A null address is rejected before any field is assigned.
        if (bsAddress == null) { throw new NullPointerException("bsAddress"); }
        name = bsName;
        address = bsAddress;
        failTime = bsFailTime;
        // Runs while hardwareId is still null, so the type is looked up again once setHardwareId
        // runs below; listeners are still empty here, so nothing is notified.
        setSoftwareId(bsSwid);
        this.infraHeavyTime = infraHeavyTime;
        failCount = bsFailCount;
        state = status;
        this.autoreboot = autoreboot;
        hardwareId = bsHwid;
        setHardwareId(hardwareId);
        alias = bsAlias;
    }
    
    /**
     * Sets only the name and type; address, state, the ids and the engine stay unset.
     */
    public Basestation(String bsName, BasestationTypeEnt bsType) {
        name = bsName;
        type = bsType;
    }
    
    /**
     * Must run before boot, addTrx or setMiniFailTreatment. The engine gets this station's state
     * listener, so the states it reports flow back into setState.
     */
    public void init(SystemParameterInternal params) {
        InfraTransceiverDAO trxDao = new InfraTransceiverDAO();
        final List<Transceiver> list = trxDao.getAllforBS(getName());
        resetTreshold(list);
        transmissionEngine = new IRTransmissionEngine(this, params, getStateListener(), list, 
                                    PricerApplicationContextHolder.getBean(TransmissionTimeCounterService.class),
                                    PricerApplicationContextHolder.getBean(CalibrationServiceInternal.class),
                                    PricerApplicationContextHolder.getBean(ServerStatusServiceInternal.class));
        log.debug("L66074 : IR Basestation {} - {} Initialized.", name, address);
    }
    
    /**
     * Changes the transceivers in memory only; it does not save them here.
     */
    private void resetTreshold(List<Transceiver> list) { // set every transceiver's threshold to the OK level
        for (Transceiver transceiver : list) {
            transceiver.setThreshold(getSystemParameter().getInt(SystemParameters.TRX_THRESHOLD_OK));
        }
    }
    
    private SystemParameterInternal getSystemParameter(){
        return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
    }
    
    /**
     * The checks compare against the old state, so the assignment must stay after them. Moving to
     * IRREADY, or from IRREADY to APPLICATION, lowers the alert to OK. A not-ready state that is
     * not faulty swaps the error alert for a not-ready warning.
     */
    void setState(BasestationState state) {
        ServerAlertServiceInternal alertService = PricerApplicationContextHolder.getBean(ServerAlertServiceInternal.class);
        ServerAlert failAlert = new ServerAlert(AlertSeverity.ERROR, AlertName.Infrastructure, false, "alert.message.bs.fail", new Object[] {getName()});
        if (state == BasestationState.FAULTY && this.state != BasestationState.FAULTY) {
            log.error("E80133 : Basestation {} mode changed to FAULTY", getAddress());
        } else {
            log.info("I80168 : Basestation {} changed state to {}", getName(), state);
            if (state == BasestationState.IRREADY ||
                (this.state == BasestationState.IRREADY && state == BasestationState.APPLICATION)) {
                failAlert.setSeverity(AlertSeverity.OK);
            } else if (state.isNotReady() && !state.isFaulty()) {
                alertService.removeAlert(failAlert);
                failAlert = new ServerAlert(AlertSeverity.WARNING, AlertName.Infrastructure, false, "alert.message.bs.not.ready", new Object[] {getName()});
            }
        }
        alertService.addOrRemoveAlert(failAlert);
        this.state = state;

        // Listener failures are logged and swallowed, so the new state stays committed.
        try {
            callListener();
        } catch (Exception e) {
            log.error("E90184 : Basestation {} has problem while call listeners of state change", getName(), e);
        }
    }
    
    /**
     * Writes hardwareId and state directly: "" would be ignored by setHardwareId, and going
     * through setState would raise alerts. The type is left unchanged.
     */
    public void setAddress(BasestationAddress addr) {
        address = addr.getAddress();
        hardwareId = "";
        state = BasestationState.NOT_CONNECTED;
        callListener();
    }

    public void setHardwareId(String hardwareId) {
        // A null or empty id keeps both the previous id and the previous type.
        if (hardwareId == null || hardwareId.isEmpty()) {
            return;
        }
        this.hardwareId = hardwareId;
        setType(PricerApplicationContextHolder.getBean(BSTypeCollection.class).getTypeForHwid(hardwareId, softwareId));
        log.info("I80159 : Updated hardwareId of basestation {} to {}", getName(), hardwareId);
        callListener();
    }

    public void setSoftwareId(String softwareId) {
        this.softwareId = softwareId;
        // Unlike setHardwareId, a null value is accepted and still triggers the type lookup and
        // notification.
        setType(PricerApplicationContextHolder.getBean(BSTypeCollection.class).getTypeForHwid(hardwareId, softwareId));
        log.info("I80160 : Updated softwareId of Basestation {} to {}", getName(), softwareId);
        callListener();
    }

    public void setAlias(String alias) {
        this.alias = alias;
        callListener();
    }

    /**
     * Here a listener exception goes back to the caller; only setState catches it.
     */
    private void callListener() {
        if (listeners.size() > 0) {
            listeners.forEach(listener -> listener.stateChanged(this));
        }
    }

    public void addListener(BasestationUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public BasestationAddress getBasestationAddress() {
        return new BasestationAddress(address);
    }

    /**
     * Created once per instance and reused, so the engine and fail treatment share one handler.
     */
    public StateListener getStateListener() {
        if (stateListener == null) {
            stateListener = new BasestationStateHandler(this);
        }
        return stateListener;
    }
      
    private static class BasestationStateHandler implements StateListener {
        private final Basestation basestation;
        
        public BasestationStateHandler(Basestation basestation) {
            this.basestation = basestation;
        }
        
        @Override
        public void update(BasestationState state) {
            // Locking the Basestation serializes concurrent state reports for the same station.
            synchronized (basestation) {
            basestation.setState(state);
            }
        }
        
    }
    
    public Transceiver saveTRXState(Transceiver trx) {
        return PricerApplicationContextHolder.getBean(InfrastructureServiceInternal.class).saveTransceiver(trx);
    }
    
    /**
     * When the infrastructure type changes, the engine is dropped and init must run again. The
     * first assignment, while type is still null, keeps the engine.
     */
    public void setType(BasestationTypeEnt t) {
        if (type != null && !type.getInfraType().equals(t.getInfraType())) {
           transmissionEngine = null;
        }
        type = t;
    }
    
    public String getDescriptionName() {
        if (descriptionName == null) {
            return "";
        }
        return descriptionName;
    }

    public void setDescriptionName(String descriptionName) {
        this.descriptionName = descriptionName;
    }
    
    /**
     * Works only when automatic reboot is enabled and the error number is one of the three listed.
     * Starting from a count of 0, the first match raises it to 1, which passes the check and
     * triggers the FAULTY report and recovery.
     */
    public void setMiniFailTreatment(byte errorNumber) {
        if (getSystemParameter().getBoolean(SystemParameters.AUTO_BS_REBOOT)) {
            if (errorNumber == 57 || errorNumber == 47 || errorNumber == 45) {
                this.failCount++;
                log.warn("W90115 : Basestation fail count is: {}, with error number: {}", failCount, errorNumber);
                if (failCount > 0) {
                    log.warn("W24137 : Basestation {} will be rebooted due to internal failure.", address);
                    // Going through the state listener takes the lock and raises the alert; the
                    // recovery call after it needs the engine built by init.
                    getStateListener().update(BasestationState.FAULTY); // This will send alert
                    getIRTransmissionEngine().startRecoverThread(false);
                }
                callListener();
            }
        }
    }

    /**
     * Does not notify listeners.
     */
    public void resetFailCount() {
        failCount = 0;
    }
    
    /**
     * Needs type to be set, through a constructor or setType.
     */
    public boolean supportsProtocol(ProtocolSpecification proSpec) {
        return type.supportsProtocolType(proSpec.getType());
    }

    @Override
    public IRTransmissionEngine getIRTransmissionEngine() {
        // Returns null before init and after a type change has dropped the engine.
        return (IRTransmissionEngine) transmissionEngine;
    }
    
    @Override
    public int compareTo(Basestation arg0) {
        return this.name.compareTo(arg0.name);
    }
    
    /**
     * Starts whatever engine is current, so it must run after init.
     */
    public void boot() {
        TransmissionEngineStarter tes = new TransmissionEngineStarter(this.getTransmissionEngine());
        tes.start();
    }

    /**
     * Registers the transceiver with the engine first, then saves it and returns the saved
     * instance.
     */
    public Transceiver addTrx(Transceiver trx) {
        getIRTransmissionEngine().addTransceiver(trx);
        return saveTRXState(trx);
    }

    @Override
    public TransmissionEngine getTransmissionEngine() {
        return transmissionEngine;
    }
    
    public boolean supportsMultipad(){
        // True only for the E32 and E3 station types.
        return type.getBsType() == BasestationTypes.E32 || type.getBsType() == BasestationTypes.E3;
    }
}
