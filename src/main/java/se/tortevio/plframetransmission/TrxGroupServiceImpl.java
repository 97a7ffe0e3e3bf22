/*
 * Keeps the conduits that queue label transmission requests per basestation, transceiver group and
 * protocol, and works out which transceiver groups are used to reach labels. A submitted request
 * is checked against the basestation known to the infrastructure service. It is then put into a
 * conduit, either the one the scheduler will transmit next or one found or created by key, and
 * handed to the scheduler. refresh rebuilds the per-basestation groups into two interleaved lists
 * and drops conduits of basestations that no longer exist, while getTrxGroupsFor orders candidate
 * groups for one label. initialize must run before any method that uses the infrastructure
 * service.
 */
package se.tortevio.plframetransmission;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTrxGroupService;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;
import se.tortevio.plframetransmission.scheduling.TransmissionInfo;
import se.tortevio.plframetransmission.scheduling.TransmissionScheduler;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

@Service
public class TrxGroupServiceImpl implements TrxGroupService, GeneratesDiagnosticsInfo {

	private final static Logger logger = LogManager.getLogger(TrxGroupServiceImpl.class);
	private final TransmissionScheduler scheduler;
	private final ServerStatusServiceInternal serverStatusService;
	private final PricerLabelPersistentPropertiesService persistentPropertiesService;
	private final LinkDepartmentService linkDepartmentService;
	private final PLDBManager dbManager;
	private final PricerLabelTimelineService timelineService;
	private final DeviceCapabilityReader deviceCapabilityReader;

	/**
	 * Set by initialize rather than the constructor; until then every method that reaches it
	 * throws NullPointerException.
	 */
	private InfrastructureServiceInternal infrastructureService;

	/**
	 * Keyed by basestation name, group key string and protocol name joined with "-", so each such
	 * combination maps to one conduit.
	 */
	private final Map<String, TransmissionConduit> conduits = new ConcurrentHashMap<>();
	/**
	 * Groups of basestations that were not faulty or disconnected at the last refresh, interleaved
	 * across basestations; replaced as a whole by refresh.
	 */
	private List<TrxGroup> connectedGroups = new ArrayList<>();
	/**
	 * Same as connectedGroups but built with faulty and disconnected basestations included.
	 */
	private List<TrxGroup> allGroups = new ArrayList<>();

	/**
	 * Guards only the look-up-then-create step in findOrCreateConduit; removals in refresh and
	 * loadTrxGroup rely on the concurrent map alone.
	 */
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final Lock readLock = rwLock.readLock();
	private final Lock writeLock = rwLock.writeLock();

	@Autowired
	public TrxGroupServiceImpl(TransmissionScheduler scheduler, ServerStatusServiceInternal serverStatusService,
							   PricerLabelPersistentPropertiesService persistentPropertiesService, LinkDepartmentService linkDepartmentService,
							   @Qualifier("PLDBManager") PLDBManager dm, PricerLabelTimelineService timelineService,
							   DeviceCapabilityReader deviceCapabilityReader) {
		this.scheduler = scheduler;
		this.serverStatusService = serverStatusService;
		this.persistentPropertiesService = persistentPropertiesService;
		this.linkDepartmentService = linkDepartmentService;
		this.dbManager = dm;
		this.timelineService = timelineService;
		this.deviceCapabilityReader = deviceCapabilityReader;
	}

	@Override
	public void submitRequest(PLFTRequest request) throws TransmissionRequestAddException {
		addRequestInternal(request, true);
	}

	@Override
	public void submitUrgentRequest(PLFTRequest request) throws TransmissionRequestAddException {
		addRequestInternal(request, false);
	}

	/**
	 * Each rejection path posts a NACK and returns without touching the scheduler, so a rejected
	 * request is never queued.
	 */
	private void addRequestInternal(PLFTRequest request, boolean waitForSameType) throws TransmissionRequestAddException {
		TrxGroup trxGroup = request.getTrxGroup();
		if (trxGroup.getBasestation() == null) {
			request.sendNack();
			return;
		}

		// The group's own basestation object may be stale, so the current one is looked up by name
		// to check license and state.
		Basestation bs = infrastructureService.getBasestationByName(trxGroup.getBasestation().getName());
		if (bs == null) {
			request.sendNack();
			return;
		} else if (!bs.isSupportedByLicense()) {
			logger.debug("L45730 : {} Trying to add transmission to BS not supported by license, posting NACK response.", request.getBarcode());
			request.sendNack();
			return;
		} else if (bs.getState() == BasestationState.FAULTY) {
			logger.debug("L45731 : {} Basestation state is faulty for trx group {}, posting NACK response.", request.getBarcode(), trxGroup);
			request.sendNack();
			return;
		}

		TransmissionInfo info = scheduler.nextTransmission();
		TransmissionConduit conduit;
		// A real-time request joins the scheduler's next transmission only when protocol and
		// basestation name match and that group's transceivers include every requested one, so it
		// can go out in that transmission.
		if (request.getRequest().getPriority().isRealTime() && info != null && info.getConduit().isProtocol(request.getProtocol()) &&
				info.getTrxGroup().getBasestation().getName().equals(request.getTrxGroup().getBasestation().getName()) &&
				info.getTrxGroup().getTransceiverAddresses().containsAll(request.getTrxGroup().getTransceiverAddresses())) {
			conduit = info.getConduit();
		} else {
			conduit = findOrCreateConduit(request, trxGroup, waitForSameType);
		}
		// The request is placed in its conduit and registered with the scheduler and conduit
		// before the scheduler itself is given the request.
		conduit.addRequest(request);
		request.register(scheduler, conduit);
		scheduler.addRequest(request);

		logger.info("A45733 : {} Added request in trx group: {} Priority: {} RequestType: {} RequestId: {}",
				request.getBarcode(), conduit.getTrxGroup().toKeyString(),
				request.getRequest().getPriority(), request.getRequest().getRequestType(), request.getId());
	}

	private TransmissionConduit findOrCreateConduit(PLFTRequest request, TrxGroup trxGroup, boolean waitForSameType) {
		// Normal real-time submissions are pooled in one conduit per basestation and protocol,
		// with an empty address set. Urgent submissions keep their own group.
		if (waitForSameType && request.getRequest().getPriority().isRealTime()) {
			trxGroup = new TrxGroup(trxGroup.getBasestation(), new HashSet<>());
		}

		ProtocolSpecification protocol = request.getProtocol();
		String key = trxGroup.getBasestation().getName() + "-" + trxGroup.toKeyString() + "-" + protocol.name();

		TransmissionConduit conduit;
		// The map is read first under the shared lock so the common case, an existing conduit,
		// does not take the exclusive lock.
		try {
			readLock.lock();
			conduit = conduits.get(key);
		} finally {
			readLock.unlock();
		}

		if (conduit == null) {
			boolean newConduit = false;
			writeLock.lock();
			try {
				// Checked again under the write lock because another thread may have created the
				// conduit between the two lookups; this keeps one conduit per key.
				conduit = conduits.get(key);
				if (conduit == null) {
					conduit = new TransmissionConduit(protocol, trxGroup, timelineService);
					conduits.put(key, conduit);
					newConduit = true;
				}
			} finally {
				writeLock.unlock();
			}
			// The scheduler is notified outside the lock and only when a conduit was really added.
			if (newConduit) {
				scheduler.onConduitStateChange();
			}
		}
		return conduit;
	}

	@Override
	public Collection<TransmissionConduit> getTransmissionConduits() {
		// Returns a copy so callers can iterate while conduits are added or removed; the capacity
		// is only a size hint.
		Collection<TransmissionConduit> conduitsClone = new ArrayList<>(conduits.size() + connectedGroups.size());
		conduitsClone.addAll(conduits.values());
		return conduitsClone;
	}

	/**
	 * Conduits of the basestation are collected first and then aged. They stay in the map.
	 */
	@Override
	public void removeBasestation(Basestation basestation) {
		conduits.values()
				.stream()
				.filter(conduit -> conduit.getTrxGroup().getBasestation().equals(basestation))
				.collect(Collectors.toList())
				.forEach(TransmissionConduit::ageAllRequests);
	}

	/**
	 * True only when some conduit of that basestation still holds requests; empty conduits do not
	 * count.
	 */
	@Override
	public boolean hasBasestation(Basestation basestation) {
		return conduits.values()
				.stream()
				.filter(conduit -> conduit.getTrxGroup().getBasestation().equals(basestation))
				.anyMatch(TransmissionConduit::hasRequests);
	}

	@Override
	public Collection<TransmissionConduit> getActiveConduits() {
		// Keeps the conduits that isStranded accepts.
		return getTransmissionConduits().stream().filter(this::isStranded).collect(Collectors.toList());
	}

	/**
	 * A conduit qualifies only while its basestation is IRREADY. A group with no addresses covers
	 * the whole basestation and qualifies; otherwise at least one of its transceivers must not be
	 * disabled.
	 */
	private boolean isStranded(TransmissionConduit conduit) {
		Basestation basestation = conduit.getTrxGroup().getBasestation();
		if (basestation.getState() != BasestationState.IRREADY) {
			return false;
		}
		if (conduit.getTrxGroup().getTransceiverAddresses().isEmpty()) {
			return true;
		}
		return !conduit.getTrxGroup().getTransceiverAddresses()
				.stream()
				.allMatch(ta -> infrastructureService.isTransceiverDisabled(basestation.getName(), ta));
	}

	/**
	 * Filters by the basestation's current state, since a basestation may have become faulty or
	 * disconnected after the last refresh.
	 */
	@Override
	public Collection<TrxGroup> getAllTrxGroups() {
		return connectedGroups.stream()
				.filter(tg -> !tg.getBasestation().getState().isFaultyOrNotConnected())
				.collect(Collectors.toList());
	}

	/**
	 * Copy of the list that includes faulty and disconnected basestations.
	 */
	@Override
	public Collection<TrxGroup> getActiveTrxGroups() {
		return new ArrayList<>(allGroups);
	}

	/**
	 * Builds the preferred order of groups for a label: groups from the back office and its home
	 * lists first, then every connected group.
	 */
	@Override
	public List<TrxGroup> getTrxGroupsFor(ValidESLBarcode barcode, PLRequestType requestType) {
		List<TrxGroup> groups = new ArrayList<>();

		TrxGroup back = TrxGroup.fromDepartment(linkDepartmentService.getBackOffice());
		String homeListDb = dbManager.getHomeTrxList(barcode);
		Optional<TrxGroup> homeDb =  findTrxGroup(homeListDb);
		String homeListCache = persistentPropertiesService.getHomeTrxListFor(barcode);
		Optional<TrxGroup> homeCache = findTrxGroup(homeListCache);

		// A back-office group below 12 transceivers can be topped up from a home list on the same
		// basestation. For example, 8 addresses plus a 10-address home list give one group of 12
		// and a second group of 6.
		if (back.getTransceiverAddresses().size() < 12) {
			if (homeDb.isPresent() && back.sameBasestation(homeDb.get())) {
				groups.addAll(expandGroup(back, homeListDb));
				if (requestType == PLRequestType.LINK) {
					homeCache.ifPresent(groups::add);
				}
			} else if (requestType == PLRequestType.LINK) {
				if (homeCache.isPresent()) {
					if (back.sameBasestation(homeCache.get())) {
						groups.addAll(expandGroup(back, homeListCache));
					} else {
						groups.add(homeCache.get());
					}
					homeDb.ifPresent(groups::add);
				}
			} else {
				groups.add(back);
				homeDb.ifPresent(groups::add);
			}
		} else {
			groups.add(back);
			homeDb.ifPresent(groups::add);
			if (requestType == PLRequestType.LINK) {
				homeCache.ifPresent(groups::add);
			}
		}
		// Appended as they stand; groups already in the list are not removed.
		groups.addAll(getAllTrxGroups());

		logger.debug("L45983 : {} Creating roaming trx groups for {}: {}", () -> barcode, () -> requestType,
				() -> groups.stream().map(g -> "[" + g.toDbString() + "]").collect(Collectors.toList()));

		return groups;
	}

	/**
	 * Home addresses are taken from the front of the list until the local set reaches 12. An
	 * address the set already holds is consumed without adding to its size. What is left, cut to
	 * 12, forms a second group on the same basestation.
	 */
	protected List<TrxGroup> expandGroup(TrxGroup localGroup, String listString) {
		List<TransceiverAddress> oneHomeGroup = new ResponseInfoList(listString).toTransceiverAddresses(99);
		Set<TransceiverAddress> localAddresses = new HashSet<>(localGroup.getTransceiverAddresses());
		while (localAddresses.size() < 12 && !oneHomeGroup.isEmpty()) {
			localAddresses.add(oneHomeGroup.remove(0));
		}

		List<TrxGroup> result = new ArrayList<>();
		result.add(new TrxGroup(localGroup.getBasestation(), localAddresses));
		if (!oneHomeGroup.isEmpty()) {
			result.add(new TrxGroup(localGroup.getBasestation(), new HashSet<>(oneHomeGroup.subList(0, Math.min(oneHomeGroup.size(), 12)))));
		}
		return result;
	}

	@Override
	public void refresh() {
		List<Basestation> basestations = infrastructureService.getBasestations();
		Set<String> basestationIds = basestations.stream().map(Basestation::getName).collect(Collectors.toSet());
		// distributeGroups empties the lists it is given, so each call gets its own copy of the
		// map.
		Map<Basestation, List<TrxGroup>> initialMap = buildGroupMap(basestations);
		connectedGroups = distributeGroups(copyGroupMap(initialMap), false);
		allGroups = distributeGroups(copyGroupMap(initialMap), true);
		// Conduits of basestations no longer reported are dropped without expiring their requests,
		// unlike loadTrxGroup.
		conduits.entrySet().removeIf(value -> !basestationIds.contains(value.getValue().getTrxGroup().getBasestation().getName()));
		scheduler.onConduitStateChange();
	}

	private Map<Basestation, List<TrxGroup>> copyGroupMap(Map<Basestation, List<TrxGroup>> initial) {
		return initial.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue())));
	}

	// Takes one group per basestation in each pass, so groups of different basestations are interleaved.
	private List<TrxGroup> distributeGroups(Map<Basestation, List<TrxGroup>> map, boolean includeFaulty) {
		// A pass that takes nothing ends the loop. For example, basestation A with a1, a2 and B
		// with b1 give a1, b1, a2. The condition reads as (excluding faulty and this one faulty)
		// or list empty.
		List<TrxGroup> result = new ArrayList<>();
		boolean foundGroups = true;
		while (foundGroups) {
			foundGroups = false;
			for (Map.Entry<Basestation, List<TrxGroup>> e : map.entrySet()) {
				if (!includeFaulty && e.getKey().getState().isFaultyOrNotConnected() || e.getValue().isEmpty()) {
					continue;
				}
				foundGroups = true;
				result.add(e.getValue().remove(0));
			}
		}
		return result;
	}

	/**
	 * Computed afresh from the infrastructure service on each call; it does not read
	 * connectedGroups or allGroups.
	 */
	@Override
	public List<TrxGroup> getCachedTrxGroups() {
		List<Basestation> basestations = infrastructureService.getBasestations();
		List<TrxGroup> groups = new ArrayList<>();
		for (Basestation bs : basestations) {
			List<TransceiverAddress> bsAddresses = infrastructureService.getTransceivers(bs.getName()).stream().map(TransceiverInfo::getAddress).collect(Collectors.toList());
			groups.addAll(findTrxGroupsByAddresses(bs, bsAddresses));
		}
		return groups;
	}

	private Map<Basestation, List<TrxGroup>> buildGroupMap(List<Basestation> basestations) {
		// A TreeMap orders basestations by their natural ordering, which fixes the interleaving
		// order in distributeGroups.
		Map<Basestation, List<TrxGroup>> result = new TreeMap<>();
		basestations.forEach(
				b -> result.put(b,
						findTrxGroupsByAddresses(b, infrastructureService.getTransceivers(b.getName()).stream().map(TransceiverInfo::getAddress).collect(Collectors.toList())))
		);
		return result;
	}

	@Override
	public List<TrxGroup> findTrxGroupsByAddresses(Basestation basestation, List<TransceiverAddress> bsAddresses) {
		// Ceiling of size over 12, giving 1 for an empty list. For example, 30 addresses give (29
		// / 12) + 1 = 3.
		int groupsPerPort = ((bsAddresses.size() - 1) / 12) + 1;
		// Sorts the caller's list in place by port remainder first, then port. With 3 groups, port
		// 3 keys 3, port 1 keys 101 and port 2 keys 202. Ports sharing a remainder therefore fall
		// into the same chunks of 12.
		bsAddresses.sort((a1, a2) -> (a1.getPortNo() % groupsPerPort * 100 + a1.getPortNo()) - (a2.getPortNo() % groupsPerPort * 100 + a2.getPortNo()));
		return Lists.partition(bsAddresses, 12).stream()
				.map(taList -> new TrxGroup(basestation, new HashSet<>(taList))).collect(Collectors.toList());
	}

	@Override
	public void initialize(InfrastructureServiceInternal infrastructureService) {
		this.infrastructureService = infrastructureService;
	}

	/**
	 * Expires the requests of every conduit on that basestation and removes those conduits. Later
	 * requests get new conduits through findOrCreateConduit.
	 */
	@Override
	public void loadTrxGroup(String bsName) {
		conduits.entrySet().removeIf(c -> {
			if (c.getValue().getTrxGroup().getBasestation().getName().equals(bsName)) {
				c.getValue().expireRequests();
				return true;
			}
			return false;
		});
	}

	/**
	 * Every 20 seconds, starting a minute after startup, publishes the total request count over
	 * all conduits.
	 */
	@Scheduled(initialDelay = 60_000, fixedDelay = 20_000)
	public void reportWorkQueueLength() {
		long queueLength = conduits.values().stream()
				.map(TransmissionConduit::countRequests)
				.reduce(0L, Long::sum);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WORK_QUEUE_LENGTH, queueLength);
	}

	@Override
	public void addDiagnosticsInfo(DiagnosticsInfo diagnosticsInfo) {
		try {
			DiagnosticsInfoTrxGroupService diagTrxService = new DiagnosticsInfoTrxGroupService();
			conduits.values().forEach(c -> diagTrxService.addConduit(c.getDiagnostics()));
			diagnosticsInfo.setTrxGroupService(diagTrxService);
		} catch (Exception e) {
			diagnosticsInfo.setTrxGroupService(new DiagnosticsInfoTrxGroupService(ExceptionUtils.getFullStackTrace(e)));
		}
	}

	@Override
	public Optional<TrxGroup> findTrxGroupFor(ValidESLBarcode barcode) {
		return findTrxGroup(persistentPropertiesService.getHomeTrxListFor(barcode));
	}

	/**
	 * Null or empty input, or a string TrxGroup.fromString turns into null, yields an empty
	 * Optional.
	 */
	private Optional<TrxGroup> findTrxGroup(String homeListCache) {
		if (Strings.isNullOrEmpty(homeListCache)) {
			return Optional.empty();
		}
		return Optional.ofNullable(TrxGroup.fromString(homeListCache));
	}

	/**
	 * Leaves every collaborator null, so methods using the scheduler, status, label or department
	 * services throw NullPointerException on an instance built this way.
	 */
	public TrxGroupServiceImpl() {
		this.scheduler = null;
		this.serverStatusService = null;
		this.persistentPropertiesService = null;
		this.linkDepartmentService = null;
		this.dbManager = null;
		this.timelineService = null;
		this.deviceCapabilityReader = null;
	}
}
