package se.tortevio.esl.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;
import se.tortevio.basesupport.pojo.general.BackofficeStatus;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusCheckLevel;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.backoffice.BackOfficeHistoryService;
import se.tortevio.esl.backoffice.HistoryPage;
import se.tortevio.jpa.entity.ServerStatusEntity;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.repositories.ServerStatusRepository;

@Service("ServerStatus")
public class ServerStatusServiceImpl implements ServerStatusServiceInternal {

	private static final Logger log = LogManager.getLogger(ServerStatusServiceImpl.class);
	private ServerStatusRepository repo;
	public AtomicBoolean persistedChange=new AtomicBoolean(false); //true if value changed since last persist, and thus need to be persisted

	/**
	 * In milliseconds: 60000 is one minute.
	 */
	private static final int DELAY=1000*60; //Delay before gathering statistics 
	private static final int NUMBER_OF_DATA_POINTS=15; //How many data points to save

	private long lastQueuedRequests=0;
	private long lastProcessedRequests=0;
	private long lastTransmittedRequests=0;
	private long lastTransmittedIrFrames=0;
	private long lastTransmittedMiscFrames=0;

	/**
	 * Holds at most NUMBER_OF_DATA_POINTS entries, one per snapshot.
	 */
	private Collection<Number> queuedRequestStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> processedRequestStatistics= new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> transmittedRequestStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> plRequestCountStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> plRequestWorkerCountStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> plftRequestCountStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number[]> transmissionEfficiency= new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> transmittedIrFramesStatistics= new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> transmittedMiscFramesStatistics= new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	
	private volatile int historyTotalPages; //Total number of history pages, cached
	private volatile List<BackOfficeCommandStatus> commandStatusHistoryPage=new ArrayList<BackOfficeCommandStatus>(); //Recent history page, cached for performance
	private volatile boolean historyPageValid=false; //True if the cached history page is valid
	private ReentrantReadWriteLock historyPageLock = new ReentrantReadWriteLock(); //Lock for the cached history page
	
	private Map<ServerStatusSubsystem, ConcurrentHashMap<ServerStatusKey,Object>> statusMap=new ConcurrentHashMap<ServerStatusSubsystem, ConcurrentHashMap<ServerStatusKey,Object>>();

	@Autowired
	public ServerStatusServiceImpl(ServerStatusRepository repo){
		// this() must run first so every subsystem has a map. Persisted values then overwrite the
		// zero defaults, and a non-numeric stored value fails construction with
		// NumberFormatException.
		this();
		this.repo=repo;
		//Populate statusMap using persisted, and thus earlier, statistics for service start up (will otherwise be set to 0 which is misleading)
		StreamSupport.stream(repo.findAll().spliterator(), false).forEach(entity->setValue(entity.getSubsystem(),entity.getKey(),Long.parseLong(entity.getValue())));
	}

	public ServerStatusServiceImpl() {
		//init both status and counters
		Arrays.stream(ServerStatusSubsystem.values()).forEach(subsystem->statusMap.put(subsystem, new ConcurrentHashMap<ServerStatusKey,Object>()));
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_IN_PROGRESS,0L);
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_PROCESSED,0L);
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_TRANSMITTED,0L);
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.QUEUE_LENGTH,0L);
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.WORK_QUEUE_LENGTH,0L);
		setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WORK_QUEUE_LENGTH,0L);
		setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTED_IR_FRAMES,0L);
		setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTED_MISC_FRAMES,0L);
		

		// Pre-fill with zeros so every series has 15 points from start-up. When full, the buffer
		// drops the oldest entry on each add.
		for (int i =0;i<NUMBER_OF_DATA_POINTS;i++){
			queuedRequestStatistics.add(0);
			processedRequestStatistics.add(0);
			transmittedRequestStatistics.add(0);
			plRequestCountStatistics.add(0L);
			plRequestWorkerCountStatistics.add(0L);
			plftRequestCountStatistics.add(0L);
			transmittedIrFramesStatistics.add(0L);
			transmittedMiscFramesStatistics.add(0L);
			Number[] numbers = new Number[]{0L,0L};
			transmissionEfficiency.add(numbers);
		}
	}

	@Override
	public void setValue(ServerStatusSubsystem subsystem, ServerStatusKey key, Object value) {
		// This pair lives only in the transmissionEfficiency buffer, never in statusMap.
		if( subsystem==ServerStatusSubsystem.PLFT && key == ServerStatusKey.TRANSMISSION_EFFICIENCY ){
			throw new IllegalArgumentException("Internal error, not valid for PLFT/TRANSMISSION_EFFICIENCY at present. Use MinuteSnapshot API.");
		}
		// ConcurrentHashMap rejects null values, so null is stored as an empty string.
		if( value==null ){
			value="";
		}
		if( key.isPersist() ){
			//Set the 'isDirty' flag if it's a persisted field
			persistedChange.getAndSet(true);
		}
		// Never null here, since the constructor creates a map for every subsystem.
		statusMap.get(subsystem).put(key, value);
	}

	@Override
	public void setMinuteSnapshotValue(ServerStatusSubsystem subsystem, ServerStatusKey key, Object value,long timestamp) {
		if( subsystem==ServerStatusSubsystem.PLFT && key == ServerStatusKey.TRANSMISSION_EFFICIENCY ){
			// The value must be an Integer or a ClassCastException is thrown. Each point is stored
			// as [timestamp, value].
			Number[] numbers = new Number[]{timestamp,((Integer)value).intValue()};
			transmissionEfficiency.add(numbers);
		} else {
			throw new IllegalArgumentException("Internal error, not valid for this subsystem/key. Only valid for PLFT/TRANSMISSION_EFFICIENCY at present.");
		}

	}

	@Scheduled(initialDelay=DELAY,fixedDelay=DELAY)
	@Override
	public void snapshot() {
		//Snapshot total request statistics
		Long inProgress = (Long)getValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_IN_PROGRESS);
		// This is the counter growth since the previous snapshot, for example 1500 now minus 1200
		// last gives 300, narrowed to int.
		int difference = (int)(inProgress - lastQueuedRequests);
		lastQueuedRequests=inProgress;
		queuedRequestStatistics.add(difference);
		
		Long processed = (Long)getValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_PROCESSED);
		difference = (int)(processed - lastProcessedRequests);
		lastProcessedRequests=processed;
		processedRequestStatistics.add(difference);
		
		Long transmitted = (Long)getValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_TRANSMITTED);
		difference = (int)(transmitted - lastTransmittedRequests);
		lastTransmittedRequests=transmitted;
		transmittedRequestStatistics.add(difference);
		
		Long transmittedIrFrames = (Long)getValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTED_IR_FRAMES);
		difference = (int)(transmittedIrFrames - lastTransmittedIrFrames);
		lastTransmittedIrFrames=transmittedIrFrames;
		transmittedIrFramesStatistics.add(difference);
		
		Long transmittedMiscFrames = (Long)getValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTED_MISC_FRAMES);
		difference = (int)(transmittedMiscFrames - lastTransmittedMiscFrames);
		lastTransmittedMiscFrames=transmittedMiscFrames;
		transmittedMiscFramesStatistics.add(difference);
		
		// Queue lengths are stored as sampled levels, not as deltas.
		Long requestCount = (Long)getValue(ServerStatusSubsystem.PL, ServerStatusKey.QUEUE_LENGTH);
		plRequestCountStatistics.add(requestCount);
		Long requestWorkerCount = (Long)getValue(ServerStatusSubsystem.PL, ServerStatusKey.WORK_QUEUE_LENGTH);
		plRequestWorkerCountStatistics.add(requestWorkerCount);
		Long plftRequestCount = (Long)getValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WORK_QUEUE_LENGTH);
		plftRequestCountStatistics.add(plftRequestCount);
	}

	/**
	 * 300000 ms, every five minutes.
	 */
	@Scheduled(initialDelay=1000*60*5,fixedDelay=1000*60*5) //Start after 5 minutes
	@Transactional(readOnly=false)
	@Override
	public void persist() {
		//Only persist if flag has been set by a PUT to the map, this call will atomically reset the flag
		if( persistedChange.getAndSet(false) ){
			//Persist all fields flagged as such
			Arrays.stream(ServerStatusKey.values()).filter(key->key.isPersist()==true).forEach(key->Arrays.stream(ServerStatusSubsystem.values()).filter(subSystem->getValue(subSystem, key)!=null).forEach(subsystem->persist(subsystem, key)));
		}		 
	}

	private void persist(ServerStatusSubsystem subsystem,ServerStatusKey key) {
		ServerStatusEntity entity = repo.findOneBySubsystemAndKey(subsystem, key);

		if( entity==null ){
			entity = new ServerStatusEntity(subsystem,key);
		}
		String s=getValue(subsystem,key).toString();
		// Only a changed string is saved, so unchanged values cause no database write.
		if( !Objects.equals(s, entity.getValue()) ){

			entity.setValue(s);
			repo.save(entity);
		}
	}

	@Override
	public Map<String, Collection> getHistory() {
		Map<String,Collection> map = new HashMap<>();
		List<Number> list = new ArrayList<Number>(queuedRequestStatistics);
		// Each list gets one extra entry, the growth since the last snapshot, so callers see 15
		// full minutes plus the current partial one.
		list.add((int)(((Long)getValue(ServerStatusSubsystem.PL,ServerStatusKey.PL_REQUESTS_IN_PROGRESS))-lastQueuedRequests));
		map.put("queuedRequests", list);
		list = new ArrayList<Number>(processedRequestStatistics);
		list.add((int)(((Long)getValue(ServerStatusSubsystem.PL,ServerStatusKey.PL_REQUESTS_PROCESSED))-lastProcessedRequests));
		map.put("processedRequests", list);
		list = new ArrayList<Number>(transmittedRequestStatistics);
		list.add((int)(((Long)getValue(ServerStatusSubsystem.PL,ServerStatusKey.PL_REQUESTS_TRANSMITTED))-lastTransmittedRequests));
		map.put("transmittedRequests", list);
		list = new ArrayList<Number>(transmittedIrFramesStatistics);
		list.add((int)(((Long)getValue(ServerStatusSubsystem.PLFT,ServerStatusKey.TRANSMITTED_IR_FRAMES))-lastTransmittedIrFrames));
		map.put("transmittedIrFrames", list);
		list = new ArrayList<Number>(transmittedMiscFramesStatistics);
		list.add((int)(((Long)getValue(ServerStatusSubsystem.PLFT,ServerStatusKey.TRANSMITTED_MISC_FRAMES))-lastTransmittedMiscFrames));
		map.put("transmittedMiscFrames", list);
		list = new ArrayList<Number>(plRequestCountStatistics);
		list.add((Long)getValue(ServerStatusSubsystem.PL,ServerStatusKey.QUEUE_LENGTH));
		map.put("plRequestCount",list);
		list = new ArrayList<Number>(plRequestWorkerCountStatistics);
		list.add((Long)getValue(ServerStatusSubsystem.PL,ServerStatusKey.WORK_QUEUE_LENGTH));
		map.put("plRequestWorkerCount",list);
		list = new ArrayList<Number>(plftRequestCountStatistics);
		list.add((Long)getValue(ServerStatusSubsystem.PLFT,ServerStatusKey.WORK_QUEUE_LENGTH));
		map.put("plftRequestCount",list);

		// transmissionEfficiency gets no extra entry, only the buffered [timestamp, value] pairs.
		List<Number[]> list2 = new ArrayList<Number[]>(transmissionEfficiency);
		map.put("transmissionEfficiency", list2);
		return map;
	}

	@Override
	public Object getValue(ServerStatusSubsystem subsystem, ServerStatusKey key) {
		return statusMap.get(subsystem).get(key);
	}

	@Override
	public boolean isBackOfficeBusy(){
		// These keys may never have been set, so defaults stand in for missing values. A stored
		// value of the wrong type throws ClassCastException.
		Number plRequestCount = ((Number)getValue(ServerStatusSubsystem.PL,ServerStatusKey.QUEUE_LENGTH, 0));
		Number backOfficeQueueLength = ((Number)getValue(ServerStatusSubsystem.BACKOFFICE,ServerStatusKey.QUEUE_LENGTH, 0));
		boolean dataFileInProgress = (Boolean)getValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS, false);
		boolean backOfficeInProgress = (Boolean)getValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_IN_PROGRESS, false);
		return (plRequestCount.intValue()>0 || backOfficeQueueLength.intValue()>0 || dataFileInProgress || backOfficeInProgress);
	}

	/**
	 * @return The stored value, or defaultValue if the field is undefined.
	 */
	private Object getValue(ServerStatusSubsystem subsystem,ServerStatusKey key,Object defaultValue){
		Object value = getValue(subsystem,key);
		if( value==null ){
			return defaultValue;
		}
		return value;
	}

	/**
	 * 
	 * @param pageNumber history page, zero indexed. Page zero is served from the cache
	 */
	@Override
	@Transactional(readOnly=true)
	public BackofficeStatus getBackOfficeStatus(int pageNumber) {
		//Copy current instance field to avoid concurrent modification, thereby possible inconsistent history
		Map<String,Collection> history = getHistory();
		//Populate to JSON serializable collections (enums are not supported)
		Map<String,Map<String,Object>> status = new HashMap<>();
		Arrays.stream(ServerStatusSubsystem.values()).forEach(subsystem->status.put(subsystem.name(),  new HashMap<String,Object>()));
		// Enum keys become strings here, since the result is serialised to JSON.
		statusMap.entrySet().forEach(entry->entry.getValue().entrySet().forEach(element->status.get(entry.getKey().name()).put(element.getKey().getKey(), element.getValue())));
		//For now, include server time in 'BACKOFFICE'
		status.get(ServerStatusSubsystem.BACKOFFICE.name()).put("currentTime",System.currentTimeMillis());

		List<BackOfficeCommandStatus> statusList;
		
		//Page zero is cached for performance
		if( pageNumber==0 ){
			// On an empty cache, fill it synchronously first so the first response already has
			// page zero.
			if(commandStatusHistoryPage.isEmpty()){
				//Force immediate update in thread
				updateHistoryPage();
			}
			//Always update from another thread to avoid locking, not ideal but acceptable for now
			PricerApplicationContextHolder.getBean(ServerStatusServiceInternal.class).updateHistoryPage();
			ReadLock readLock = historyPageLock.readLock();
			readLock.lock();
			// Copy under the read lock so later cache replacements do not change the returned
			// list.
			statusList=new ArrayList<BackOfficeCommandStatus>(commandStatusHistoryPage);
			readLock.unlock();
		} else {
			//Other pages are fetched directly from the history service
			statusList=PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class).getHistoryPage(pageNumber).getCommandStatusList();
		}

		// historyTotalPages comes from the last cache fill, even when another page was requested.
		return new BackofficeStatus(status,history,statusList,historyTotalPages);
	}


	@Override
	@Async
	@Transactional(readOnly=true)
	public void updateHistoryPage(){
		ReadLock readLock = historyPageLock.readLock();
		WriteLock writeLock = historyPageLock.writeLock();

		//Attempt to acquire read lock
		readLock.lock();
		// Only a thread that finds the cache invalid takes the write lock. A read lock cannot be
		// upgraded to a write lock, so it is released first, or this thread would deadlock against
		// itself.
		if( historyPageValid==false ){
			//Reading forced the cached value to be invalid, release readlock, acquire writelock and update history page
			readLock.unlock();
			//Acquire writelock, with 'forced revalidation' flag
			writeLock.lock();
			boolean revalidateFlag=false;
			// Check again under the write lock, because another thread may have revalidated
			// between the unlock and the lock. Only the thread that flips the flag fetches the
			// page.
			if(historyPageValid==false){
				//Flag was not set by another thread, i.e. this thread gets to set it
				historyPageValid=true;
				revalidateFlag=true;
			}
			//Before releasing the writeLock, acquire a readlock in order to keep unlocking safe
			readLock.lock();
			writeLock.unlock();

			if(revalidateFlag==true){
				// The fetch runs holding only the read lock, so readers copying the page are not
				// blocked while the database is queried.
				HistoryPage historyPage;
				try {
					historyPage = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class).getHistoryPage(0);
				} catch (RuntimeException e) {
					historyPageValid=false;
					readLock.unlock();
					throw e;
				}
				if( historyPage!=null ){
					//Acquire write lock, populate cache and release write lock
					readLock.unlock();
					writeLock.lock();
					commandStatusHistoryPage=historyPage.getCommandStatusList();
					historyTotalPages=historyPage.getHistoryPages();
					//Before unlocking the write lock, acquire a read lock in order to keep unlocking safe
					readLock.lock();
					writeLock.unlock();
				}
			}
		}
		//Release read lock in any case to safeguard unlock
		readLock.unlock();
	}

	/**
	 * Updates the backoffice command history.
	 *  if incoming id = last known id, update last item
	 *  else invalidate and update on next read 
	 * 
	 * @param id id of the latest backoffice command
	 */
	@Override
	@Transactional(readOnly=true)
	public void updateBackOfficeCommandHistory(long id) {
		BackOfficeHistoryService hs=PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);
		ReadLock readLock = historyPageLock.readLock();
		readLock.lock();
		try{
			// The first element is the latest command. A matching id refreshes that entry in
			// place, while any other id marks the page invalid for the next updateHistoryPage.
			if( commandStatusHistoryPage.iterator().hasNext() && commandStatusHistoryPage.iterator().next().getId()==id ){
				//Update last item, i.e. fetch BackOfficeCommandStatus using specific method
				BackOfficeCommandStatus backOfficeCommandStatus = hs.getBackOfficeCommandStatus(id);
				commandStatusHistoryPage.set(0, backOfficeCommandStatus);
			} else {
				//Invalidate cache in order to fetch first page
				historyPageValid=false;
			}
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Invalidate history once a minute in order to catch external changes in database
	 */
	@Override
	@Scheduled(initialDelay=1000*60,fixedDelay=1000*60)
	@Transactional
	public void invalidateHistory() {
		//Fetch latest history element
		Page<BackOfficeCommandHistory> page = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class).getAllHistory(0);
		// An unchanged latest id only refreshes the first entry. A new id, for example one written
		// by another process, invalidates the cached page.
		if( page.iterator().hasNext() ){
			//Call backoffice history update to cause invalidation
			updateBackOfficeCommandHistory(page.iterator().next().getId());
		}
		
	}

	@Override
	public boolean isAlive(ServerStatusCheckLevel simple) {
		// Only SIMPLE is handled; any other level logs and throws.
		if( simple == ServerStatusCheckLevel.SIMPLE ){
			return true;
		} else {
			log.error("E36926 : Internal error, unhandled ServerStatusCheckLevel: "+simple);
			throw new IllegalArgumentException("Unhandled ServerStatusCheckLevel: "+simple);
		}
	}

	@Override
	public Map<ServerStatusSubsystem, ConcurrentHashMap<ServerStatusKey, Object>> getStatusMap() {
		return statusMap;
	}
	

}
