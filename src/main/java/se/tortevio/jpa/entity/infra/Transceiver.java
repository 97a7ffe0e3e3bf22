/*
 * Stores one base-station transceiver row and wraps its state changes with fault handling driven
 * by the threshold reading. Equality and hashing use only the base station name, port and cable
 * index. A TransceiversType bean maps the hardware ID to a type whose article decides whether
 * threshold checks apply. The OK and minimum limits and the list of eligible articles are read
 * from system parameters on every call. setThreshold can force FAULTY and park the previous state
 * in tempState; a later reading at or above the OK limit restores that state through setState,
 * which also adds or removes server alerts. Location is kept as JSON in a separately joined
 * entity.
 */
package se.tortevio.jpa.entity.infra;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverLocation;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.basestation.ir.TransceiversType;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Entity
@Table(name = "transceiver")
@NamedQueries({
		// These look up transceivers by base station, by hardware ID, or by the stored 1-based
		// port and cable index within one base station.
		@NamedQuery(name = Transceiver.QUERY_FIND_ALL_FOR_BS, query = "SELECT t FROM Transceiver t WHERE t.bsName = :bsName"),
		@NamedQuery(name = Transceiver.QUERY_FIND_BY_HWID, query = "SELECT t FROM Transceiver t WHERE t.hardwareID = :hwid"),
		@NamedQuery(name = Transceiver.QUERY_FIND_BY_ADDRESS, query = "SELECT t FROM Transceiver t WHERE t.bsName = :bsName"
				+ " AND t.portNum = :portNum AND t.cableIndex = :cableIndex") })
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"trxID", "bsName", "portNum", "cableIndex", "hardwareID",
		"state", "failTime", "softwareID", "hwStatus", "cableDelay", "ledChainStatus", "thresholdMultiplier", "parType",
		"threshold", "iqOffset", "locationEntity", "faultyDueToThreshhold", "lastState", "tempState", "assigned",
		"trxStatisticsParam", "name"})))
public class Transceiver implements Serializable, Comparator<Transceiver> {

	private static final Logger log = LogManager.getLogger(Transceiver.class);
	private static final long serialVersionUID = 1L;
	public static final String QUERY_FIND_ALL_FOR_BS = "TransceiverQueries.FindAllForBs";
	public static final String QUERY_FIND_BY_HWID = "TransceiverQueries.FindByHwid";
	public static final String QUERY_FIND_BY_ADDRESS = "TransceiverQueries.FindByAddress";

	@Id
	@GeneratedValue(generator = "PricerGenerator")
	@Column(name = "ID")
	@Getter
	private Long trxID;
	
	@Column(name = "TRXBSNAMEREF")
	@Setter
	@Getter
	private String bsName;
	
	// Stored 1-based, as is cableIndex; getTransceiverAddress subtracts 1, so a stored port 3
	// becomes port 2 in the address.
	@Column(name = "TRXPORTNUM")
	private byte portNum;
	
	@Column(name = "TRXCABLEINDEX")
	private byte cableIndex;
	
	@Column(name = "TRXHWID")
	@Setter
	@Getter
	private String hardwareID;
	
	@Column(name = "TRXSTATUS")
	@Enumerated(EnumType.ORDINAL)
	@NonNull
	@Getter
	private TransceiverState state;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "TRXFAILTIME")
	@Setter
	@Getter
	private Date failTime;
	
	@Column(name = "TRXSWID")
	@Setter
	@Getter
	private String softwareID;
	
	@Column(name = "TRXHWSTATUS")
	@Setter
	@Getter
	private String hwStatus;
	
	@Column(name = "TRXDELAY")
	@Setter
	@Getter
	private int cableDelay;
	
	@Column(name = "TRXLEDCHAIN")
	@Setter
	@Getter
	private String ledChainStatus;
	
	@Column(name = "TRXTRSHMULT")
	@Setter
	@Getter
	private int thresholdMultiplier;
	
	@Column(name = "TRXPARTYPE")
	@Setter
	@Getter
	private int parType;
	
	@Column(name = "TRXTHRESHOLD")
	@Getter
	private int threshold;
	
	@Column(name = "TRXIQOFFSET")
	@Setter
	@Getter
	private String iqOffset;

	// Joined on the same TRXHWID column that hardwareID maps, and not insertable or updatable, so
	// only hardwareID writes that column; a missing location row leaves this null instead of
	// failing the load.
	@OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
	@JoinColumn(name = "TRXHWID", insertable = false, updatable = false)
	@NotFound(action = NotFoundAction.IGNORE)
	@Setter
	@Getter
	private TransceiverLocationEntity locationEntity;

	// Set true only by setThreshold when it forces FAULTY, and cleared whenever setState applies a
	// state; setThreshold restores the state automatically only while this is true.
	@Transient
	private boolean faultyDueToThreshhold = false;
	
	// The state that the most recent applied setState replaced; the hasStateChanged checks compare
	// it with state.
	@Transient
	private TransceiverState lastState;
	
	// The state to return to once a low-threshold fault clears; setState fills it when it defers a
	// change to APPLICATION.
	@Transient
	private TransceiverState tempState;
	
	@Transient
	@Setter
	@Getter
	private boolean assigned = false;
	
	@Transient
	@Getter
	private HashMap<String, String> trxStatisticsParam = new HashMap<>();
	
	// getInfo shows this as the type only when the looked-up type is "UNKNOWN" and this is
	// non-empty.
	@Transient
	@Setter
	private String name = "";

	// Starts with state and lastState both BOOT, so neither hasStateChanged check is true yet, and
	// threshold -1, which setState treats as no reading; a null hardwareID throws on trim.
	public Transceiver(String hardwareID,TransceiverAddress tad,String bsName) {
		setHardwareID(hardwareID.trim());
		this.setTransceiverAddress(tad);
		this.lastState = TransceiverState.BOOT;
		this.state = TransceiverState.BOOT;
		this.setFailTime(new Date(0)); 
		this.bsName = bsName;
		this.faultyDueToThreshhold = false;
		this.threshold = -1;
	}
	
	public TransceiverInfo getInfo(){
		// The type is looked up through the application context on each call, not cached.
		TransceiverType trxType = PricerApplicationContextHolder.getBean(TransceiversType.class).findTransceiverType(hardwareID);
		String trxTypeValue = trxType.getType().equals("UNKNOWN")? (this.name.isEmpty() ? trxType.getType() : this.name) : trxType.getType();
		return new TransceiverInfo(this.getTransceiverAddress(), this.bsName,this.hardwareID, this.softwareID, this.state,this.failTime, 
				this.hwStatus, this.cableDelay, this.ledChainStatus, this.thresholdMultiplier,
				trxTypeValue, String.valueOf(this.parType),
				this.threshold, this.iqOffset, faultyDueToThreshhold, getLocation());
	}

	/*
	 * TRX address in Basestation respective of the BS config the address is from 0 ... n-1. subtract 1 to get correct address
	 */
	public TransceiverAddress getTransceiverAddress() {
		// Converts the stored 1-based values back: stored port 1, cable 1 gives address (0, 0).
		return new TransceiverAddress(portNum - 1, cableIndex - 1);
	}
	
	public byte getAddress() {
		return getTransceiverAddress().getTRXAddressData();
	}

	/*
	 * TRX address in config context. In db it is stored as 1 .. n
	 */
	public void setTransceiverAddress(TransceiverAddress tad) {
		// Stores the DB form of the address, the inverse of getTransceiverAddress.
		this.portNum = (byte)tad.getPortNoForDB();
		this.cableIndex = (byte)tad.getCableIndexForDB();
	}
	
	// The alert part runs first: leaving APPLICATION adds the general fail alert, while entering
	// APPLICATION removes alerts if the type is not eligible or the threshold is at or above OK,
	// and adds the threshold alert if a reading exists and is below the minimum. Example with OK
	// 50, min 30 and threshold 40 while FAULTY: no alert changes, and the move to APPLICATION is
	// deferred.
	public void setState(TransceiverState tempState){
		ServerAlertServiceInternal alertService = PricerApplicationContextHolder.getBean(ServerAlertServiceInternal.class);
		ServerAlert storedAlert = new ServerAlert(AlertSeverity.WARNING, AlertName.Infrastructure, true, "alert.message.fail.trx", 
				new Object[]{bsName, getTransceiverAddress().getTrxAddressDB()});

		// Captured before any change so lastState receives the state being left.
		TransceiverState currentState = this.getState();
		if (tempState != TransceiverState.APPLICATION) {
			alertService.addOnlyAlert(storedAlert);
		}
		else if (!isValidForThreshold()) {
			alertService.removeAlert(storedAlert);
		}
		else if (getThreshold() >= getTrxThresholdOk()) {
			alertService.removeAlert(storedAlert);
			storedAlert = new ServerAlert(AlertSeverity.WARNING, AlertName.Infrastructure, true, "alert.message.fail.trx.threshold",
					new Object[]{bsName, getTransceiverAddress().getTrxAddressDB()});
			alertService.removeAlert(storedAlert);
		}
		else if ((getThreshold() != -1) && (getThreshold() < getTrxThresholdMin())) {
			storedAlert = new ServerAlert(AlertSeverity.WARNING, AlertName.Infrastructure, true, "alert.message.fail.trx.threshold",
					new Object[]{bsName, getTransceiverAddress().getTrxAddressDB()});
			alertService.addOnlyAlert(storedAlert);
		}
		
		// Defers recovery: an eligible transceiver that is FAULTY stays FAULTY while its threshold
		// is below OK, and the requested APPLICATION waits in tempState.
		if (isValidForThreshold() && currentState == TransceiverState.FAULTY && tempState == TransceiverState.APPLICATION 
				&& getThreshold() < getTrxThresholdOk() ) {
			this.tempState = tempState;
		}
		else  {
			this.lastState = currentState;
			this.state = tempState;
			this.faultyDueToThreshhold = false;
		}

	}
	
	// Readings below the minimum force FAULTY, and only a reading at or above OK undoes it, so
	// values in between keep the fault. Example with min 30 and OK 50 from APPLICATION: 20 gives
	// FAULTY with tempState APPLICATION, 40 changes nothing, and 55 calls setState(APPLICATION),
	// which clears both alerts and leaves lastState FAULTY.
	public void setThreshold(int threshold){
		if (isValidForThreshold() && (threshold < getTrxThresholdMin()) ) {
			// An already FAULTY state is not saved, so the earlier tempState survives repeated low
			// readings.
			if (this.state != TransceiverState.FAULTY) {
				this.tempState = this.state;
			}
			this.state = TransceiverState.FAULTY;
			this.faultyDueToThreshhold = true;
			log.info("I90083 : Transceiver : " + this.getAddress() + " of basestation " + this.getBsName() + " is set to fault due to low threshold value " + threshold);
		}
				
		// Assigned before the recovery check so that setState compares the new reading, not the
		// old one.
		this.threshold = threshold;
		if (isValidForThreshold() && this.getState() == TransceiverState.FAULTY && this.faultyDueToThreshhold && 
				(threshold >= getTrxThresholdOk()) && tempState != null) {
			this.setState(tempState);
		}	
	}
	
	public String getTRXIdForDB(){
		return getTransceiverAddress().getTrxAddressDB();
	}
	
	// A repeated key overwrites the earlier value.
	public void setTRXParamaKeyValue(String key, String value){
		trxStatisticsParam.put(key, value);
	}
	
	private boolean isValidForThreshold() {
		String trxArticle = PricerApplicationContextHolder.getBean(TransceiversType.class).findTransceiverType(hardwareID).getArticle();
		// False when the type has no article or the article is not listed in the system parameter.
		return (trxArticle != null && getValidTrxsForThreshold().contains(trxArticle));
	}
	
	/**
	 * Returns the family name of this transceiver's type.
	 */
	public String getTransceverType() {
		return PricerApplicationContextHolder.getBean(TransceiversType.class).findTransceiverType(hardwareID).getFamilyName();
	}
	
	private List<String> getValidTrxsForThreshold() {
		List<String> list = new ArrayList<>();
		String validValues = getSystemParameter().getString(SystemParameters.VALID_TRX_TYPES_FOR_THRESHOLD);
		// Comma-separated and trimmed, so "A, B" gives A and B; StringTokenizer skips empty
		// tokens.
		StringTokenizer st = new StringTokenizer(validValues, ",");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken().trim());
		}
		return list;
	}
	
	private SystemParameterInternal getSystemParameter() {
		return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
	}
	
	private int getTrxThresholdOk() {
		return getSystemParameter().getInt(SystemParameters.TRX_THRESHOLD_OK);
	}
	
	private int getTrxThresholdMin() {
		return getSystemParameter().getInt(SystemParameters.TRX_THRESHOLD_MIN);
	}

	// Parsing failure or a missing row both give TransceiverLocation.undefined() instead of
	// throwing.
	public TransceiverLocation getLocation() {
		try {
			if (locationEntity != null && locationEntity.getLocation() != null)
				return new ObjectMapper().readValue(locationEntity.getLocation(), TransceiverLocation.class);
			else
				return TransceiverLocation.undefined();
		}catch (IOException e) {
			return TransceiverLocation.undefined();
		}
	}

	// A null location, or a failure while serialising it, clears the entity; otherwise a new
	// entity keyed by the current hardware ID replaces the old one.
	public void setLocation(TransceiverLocation location) {
		try {
			if (location == null)
				locationEntity = null;
			else
				locationEntity = new TransceiverLocationEntity(getHardwareID(), new ObjectMapper().writeValueAsString(location));
		}catch (IOException | NullPointerException e) {
			locationEntity = null;
		}
	}

	@Override
	public String toString(){
		return "Transceiver " + getTransceiverAddress().getTrxAddressDB() + " State: " + getState() + " for BS: "+ getBsName();
	}
	
	// Relies on lastState, which only setState and the constructor assign.
	public boolean hasStateChangedToBootFromApplication(){
		return lastState == TransceiverState.APPLICATION && getState() == TransceiverState.BOOT;
	}
	
	public boolean hasStateChangedToFaulty(){
		return lastState != TransceiverState.FAULTY && getState() == TransceiverState.FAULTY;
	}

	// Empties the collected statistics map without replacing it.
	void resetTrxStatisticsParam() {
		trxStatisticsParam.clear();
	}

	@Override
	public int compare(Transceiver trx0, Transceiver trx1) {
		return trx0.getTransceiverAddress().compareTo(trx1.getTransceiverAddress());
	}

	@Override
	public int hashCode() {
		// Combines the same three fields as equals, so equal transceivers hash alike; the bytes
		// are added as signed values.
		int hash = 5;
		hash = 97 * hash + Objects.hashCode(this.bsName);
		hash = 97 * hash + this.portNum;
		hash = 97 * hash + this.cableIndex;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Transceiver other = (Transceiver) obj;
		if (!Objects.equals(this.bsName, other.bsName)) {
			return false;
		}
		if (this.portNum != other.portNum) {
			return false;
		}
		if (this.cableIndex != other.cableIndex) {
			return false;
		}
		return true;
	}
}
