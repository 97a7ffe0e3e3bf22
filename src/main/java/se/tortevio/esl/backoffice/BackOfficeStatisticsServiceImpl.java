/*
 * Keeps running totals of item, label and price updates in atomic counters and publishes them,
 * with per-command statistics, to the server status service. initialize seeds the totals by
 * summing every stored daily row, then adds history processed since the newest row's end time,
 * which it keeps in latestSnapshot. The nightly createDailySnapshot saves history after
 * latestSnapshot as a new row and moves latestSnapshot forward, while incrementUpdateValues adds
 * live increments between snapshots. Until initialize runs, latestSnapshot is the epoch, so an
 * earlier snapshot would cover all stored history.
 */
package se.tortevio.esl.backoffice;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeDailyStatistics;
import se.tortevio.jpa.repositories.BackOfficeCommandHistoryRepository;
import se.tortevio.jpa.repositories.BackOfficeDailyStatisticsRepository;

@Service("BackOfficeStatisticsService")
public class BackOfficeStatisticsServiceImpl implements BackOfficeStatisticsServiceInternal {

    private final BackOfficeDailyStatisticsRepository backOfficeDailyStatisticsRepository;
    private final BackOfficeCommandHistoryRepository backOfficeCommandHistoryRepository;
    private final ServerStatusServiceInternal serverStatusService;
    private final DateTimeService dateTimeService;

    /**
     * Lower bound for every history query: the end time of the newest saved snapshot, starting at
     * the epoch.
     */
    private Date latestSnapshot  = new Date(0);
    /**
     * Cumulative totals, only ever added to and never reset.
     */
    private AtomicLong itemUpdates  = new AtomicLong(0);
    private AtomicLong labelUpdates = new AtomicLong(0);
    private AtomicLong priceUpdates = new AtomicLong(0);

    @Autowired
    public BackOfficeStatisticsServiceImpl(BackOfficeDailyStatisticsRepository backOfficeDailyStatisticsRepository,
                                           BackOfficeCommandHistoryRepository backOfficeCommandHistoryRepository,
                                           ServerStatusServiceInternal serverStatusService,
                                           DateTimeService dateTimeService) {
        this.backOfficeDailyStatisticsRepository = backOfficeDailyStatisticsRepository;
        this.backOfficeCommandHistoryRepository = backOfficeCommandHistoryRepository;
        this.serverStatusService = serverStatusService;
        this.dateTimeService = dateTimeService;
    }

    /**
     * The cron fields fire at second 6 of that minute each day.
     */
    @Override
    @Transactional
    // Currently scheduled to run every night at 02:43
    // Order is second minute hour day/month month day/week (* = any)
    @Scheduled(cron = "06 43 02 * * ?")
    public void createDailySnapshot(){
        //Get statistics from last snapshot until now.
        BackOfficeDailyStatistics snapshot = getBackOfficeDailyStatistics();
        // A 'to' still at the epoch means no history came after latestSnapshot, so nothing is
        // saved and the same window is tried again next run.
        if(snapshot.getTo().getTime() > 0) {
            backOfficeDailyStatisticsRepository.save(snapshot);
            // Moves the lower bound so the next snapshot counts only history finished after this
            // one.
            latestSnapshot = snapshot.getTo();
        }
    }

    /**
     * 'from' falls from now to the earliest start and 'to' rises from the epoch to the latest
     * finish. For entries started 10:00 and 14:00 and done 10:05 and 14:10, from is 10:00 and to
     * is 14:10; with no entries, from is now and to stays at the epoch.
     */
    private BackOfficeDailyStatistics getBackOfficeDailyStatistics(){
        Calendar latestSnapshotCalendar = Calendar.getInstance();
        latestSnapshotCalendar.setTime(latestSnapshot);
        Iterable<BackOfficeCommandHistory> commands = backOfficeCommandHistoryRepository.findByBackOfficeProcessingDoneAfter(latestSnapshotCalendar);
        Date from = dateTimeService.getCurrentDate();
        Date to = new Date(0);

        for(BackOfficeCommandHistory byAfterCommand : commands){
            Date boxProcessingDone = byAfterCommand.getBackOfficeProcessingDone().getTime();
            if (boxProcessingDone.after(to)) {
                to = boxProcessingDone;
            }
            Date backOfficeProcessingStarted = byAfterCommand.getBackOfficeProcessingStarted();
            if (backOfficeProcessingStarted.before(from)) {
                from = backOfficeProcessingStarted;
            }

        }
        Integer nbrItemsUpdated			  = backOfficeCommandHistoryRepository.calculateNumberOfItemUpdatesAfter(latestSnapshotCalendar);
        Integer nbrEslsUpdated			  = backOfficeCommandHistoryRepository.calculateNumberOfEslUpdatesAfter(latestSnapshotCalendar);
        Integer nbrPricesUpdated		  = backOfficeCommandHistoryRepository.calculateNumberOfPriceUpdatesAfter(latestSnapshotCalendar);
        int nbrLabelsOK				      = backOfficeCommandHistoryRepository.calculateNumberOfEslInStateAfter(latestSnapshotCalendar, ESLState.OK);
        int nbrLabelsRoaming			  = backOfficeCommandHistoryRepository.calculateNumberOfEslInStateAfter(latestSnapshotCalendar, ESLState.ROAMING);

        // A null update count becomes zero so the row and the counters get a number.
        if(nbrItemsUpdated == null){
            nbrItemsUpdated = 0;
        }
        if(nbrEslsUpdated == null){
            nbrEslsUpdated = 0;
        }
        if(nbrPricesUpdated == null){
            nbrPricesUpdated = 0;
        }

        return new BackOfficeDailyStatistics(null, from, to, nbrItemsUpdated, nbrEslsUpdated, nbrPricesUpdated, nbrLabelsOK, nbrLabelsRoaming);

    }

    /**
     * Counters are only added to, so each call adds the stored totals again; it is meant to run
     * once. The loop also leaves latestSnapshot at the latest 'to' of any stored row.
     */
    @Override
    @Transactional(readOnly = true)
    public void initialize(){
        //Add all historical values to total counter (note that Roaming/OK counter should never be total calculated!)
        for(BackOfficeDailyStatistics statistics : backOfficeDailyStatisticsRepository.findAll()){
            itemUpdates.addAndGet(statistics.getItemsUpdates());
            labelUpdates.addAndGet(statistics.getLabelUpdates());
            priceUpdates.addAndGet(statistics.getPriceUpdated());
            if(latestSnapshot.before(statistics.getTo())){
                latestSnapshot = statistics.getTo();
            }
        }

        //Get statistics from last snapshot until now.
        BackOfficeDailyStatistics backOfficeDailyStatistics = getBackOfficeDailyStatistics();
        // Adds the unsnapshotted window only when history was found after latestSnapshot.
        if(backOfficeDailyStatistics.getTo().getTime() > 0) {
            itemUpdates.addAndGet(backOfficeDailyStatistics.getItemsUpdates());
            labelUpdates.addAndGet(backOfficeDailyStatistics.getLabelUpdates());
            priceUpdates.addAndGet(backOfficeDailyStatistics.getPriceUpdated());
        }

        updateBackOfficeStatus();
        updateJobStatistics();

    }

    /**
     * Republishes all three totals after each increment. The labelUpdates and priceUpdates
     * parameters shadow the fields, hence the explicit this.
     */
    @Override
    public void incrementUpdateValues(int nbrItemUpdates, int labelUpdates, int priceUpdates){
        itemUpdates.addAndGet(nbrItemUpdates);
        this.labelUpdates.addAndGet(labelUpdates);
        this.priceUpdates.addAndGet(priceUpdates);

        updateBackOfficeStatus();
    }

    /**
     * Reads the list fresh on each call and publishes it unchanged rather than keeping it in a
     * counter.
     */
    @Override
    public void updateJobStatistics(){
        List<?> backOfficeItemCommandStatistics = backOfficeCommandHistoryRepository.getBackOfficeItemCommandStatistics();
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.COMMAND_STATISTICS, backOfficeItemCommandStatistics);
    }

    @Override
    public List<BackOfficeDailyStatistics> getBackOfficeDailyStatisticsSince(Calendar since){
        // The Calendar is converted to a Date for the query; a null argument throws.
        return backOfficeDailyStatisticsRepository.getBackOfficeDailyStatisticsSince(since.getTime());
    }


    private void updateBackOfficeStatus(){
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.ITEM_UPDATES,  itemUpdates.get());
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.LABEL_UPDATES, labelUpdates.get());
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.PRICE_UPDATES, priceUpdates.get());
    }
}
