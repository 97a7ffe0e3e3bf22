/*
 * Sends buffered label and store timeline data to the cloud once an hour in batches, deleting each
 * batch locally only after the cloud accepts it. The scheduled entry point returns early unless
 * cloud registration is completed and the submission system parameter is on, then repeats batch
 * submissions. Each batch reads pages of label and store statistics, the label events for the
 * barcodes in that page, and all store events, groups the label data per barcode, and posts it for
 * the store's UUID. Because successful batches are deleted, every batch reads page 0 again.
 */
package se.tortevio.esl.cloud;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import retrofit2.Response;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.mapper.ModelMapper;
import se.tortevio.esl.timeline.model.PricerLabelTimelineEvent;
import se.tortevio.esl.timeline.model.PricerLabelTimelineStats;
import se.tortevio.esl.timeline.model.StoreTimelineEvent;
import se.tortevio.esl.timeline.model.StoreTimelineStats;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.timeline.service.StoreTimelineService;
import se.tortevio.pricerlabel.PricerLabelPersistentProperties;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.ts.api.internal.timeline.v1.model.LabelTimelineEventV1;
import se.tortevio.ts.api.internal.timeline.v1.model.LabelTimelineStatsV1;
import se.tortevio.ts.api.internal.timeline.v1.model.LabelTimelineV1;
import se.tortevio.ts.api.internal.timeline.v1.model.StoreTimelineEventV1;
import se.tortevio.ts.api.internal.timeline.v1.model.StoreTimelineStatsV1;
import se.tortevio.ts.api.internal.timeline.v1.model.StoreTimelineUpdateRequestV1;
import se.tortevio.ts.api.internal.timeline.v1.retrofit.InternalTimelineRetrofitV1;

import static com.google.common.collect.Lists.newArrayList;
import static se.tortevio.esl.cloud.TimelineCloudSubmittedServiceImpl.TimelineBatchSubmissionResponse.BATCH_SUBMISSION_FAILED;
import static se.tortevio.esl.cloud.TimelineCloudSubmittedServiceImpl.TimelineBatchSubmissionResponse.BATCH_SUCCESSFULLY_SUBMITTED_AND_REMOVED;
import static se.tortevio.esl.cloud.TimelineCloudSubmittedServiceImpl.TimelineBatchSubmissionResponse.NO_MORE_DATA_TO_SUBMIT;

@Service
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"cloudRetrofitFactory", "storeTimelineService", "labelTimelineService", "modelMapper", "pricerLabelPersistentPropertiesService", "cloudApiService", "systemParameter"})))
public class TimelineCloudSubmittedServiceImpl implements TimelineCloudSubmittedService {

    private static final Logger log = LogManager.getLogger(TimelineCloudSubmittedServiceImpl.class);

    // Caps one scheduled run at 150 batches; with 1000-row pages, that is at most 150,000 label
    // statistics and 150,000 store statistics per run.
    final static int MAX_BATCH_SUBMISSIONS_PER_HOUR = 150;
    private final static int STATS_SUBMISSION_BATCH_SIZE = 1000;

    private final CloudRetrofitFactory cloudRetrofitFactory;
    private final StoreTimelineService storeTimelineService;
    private final PricerLabelTimelineService labelTimelineService;
    private final ModelMapper modelMapper;
    private final PricerLabelPersistentPropertiesService pricerLabelPersistentPropertiesService;
    private final CloudApiService cloudApiService;
    private final SystemParameterInternal systemParameter;

    @Override
    @Scheduled(fixedDelay = 60 * 60 * 1000, initialDelay = 2 * 60 * 1000)
    public void submitTimelineStatistics() {

        if (!cloudApiService.isCloudRegistrationCompleted()) {
            return;
        }

        if (!systemParameter.getBoolean(SystemParameters.TIMELINE_SUBMISSION_ENABLED)) {
            return;
        }

        log.debug("L46229 : Timeline statistics submission started");

        // Submit batches until no data is left, a submission fails or the hourly limit is reached
        for (int i = 0; i < MAX_BATCH_SUBMISSIONS_PER_HOUR; i++) {
            // Stopping on failure keeps a run from retrying the same unsent rows over and over
            // until the next hourly run.
            TimelineBatchSubmissionResponse response = submitAndRemoveTimelineStatisticsBatch();
            if (response == NO_MORE_DATA_TO_SUBMIT || response == BATCH_SUBMISSION_FAILED) {
                break;
            }
        }

        log.debug("L46230 : Timeline statistics submission completed");

    }

    private TimelineBatchSubmissionResponse submitAndRemoveTimelineStatisticsBatch() {

        // Sorting by barcode then timestamp keeps each label's statistics together and in time
        // order within a page; page 0 is always used because accepted rows are deleted before the
        // next read.
        PageRequest pageRequest = new PageRequest(0, STATS_SUBMISSION_BATCH_SIZE, Sort.Direction.ASC, "barcode", "timestamp");
        List<PricerLabelTimelineStats> pricerLabelTimelineStats = labelTimelineService.getOldLabelTimelineStats( pageRequest );
        // A set, so a barcode with many statistics rows is looked up once for events and
        // properties.
        Set<String> barcodeSet = pricerLabelTimelineStats.stream().map(PricerLabelTimelineStats::getBarcode).collect(Collectors.toSet());
        List<PricerLabelTimelineEvent> pricerLabelTimelineEvents = labelTimelineService.getAllLabelTimelineEventsInBarcodeBatch(barcodeSet);
        List<LabelTimelineV1> labelTimelinesV1 = createLabelTimelinesV1(barcodeSet, pricerLabelTimelineStats, pricerLabelTimelineEvents);

        pageRequest = new PageRequest(0, STATS_SUBMISSION_BATCH_SIZE, Sort.Direction.ASC, "timestamp");
        List<StoreTimelineStats> storeTimelineStats = storeTimelineService.getOldStoreTimelineStats( pageRequest );
        List<StoreTimelineStatsV1> storeTimelineStatsV1 = storeTimelineStats.stream().map(modelMapper::toApiV1).collect(Collectors.toList());
        // Store events are not paged: every batch sends all of them, and after success deletes
        // exactly the list that was read.
        List<StoreTimelineEvent> storeTimelineEvents = storeTimelineService.getAllStoreTimelineEvents();
        List<StoreTimelineEventV1> storeTimelineEventsV1 = storeTimelineEvents.stream().map(modelMapper::toApiV1).collect(Collectors.toList());

        // Data is sent if any one of the three lists is non-empty, so a batch with only store
        // events still goes out.
        if( labelTimelinesV1.isEmpty() && storeTimelineEventsV1.isEmpty() && storeTimelineStatsV1.isEmpty() ) {
            return NO_MORE_DATA_TO_SUBMIT;
        }

        StoreTimelineUpdateRequestV1 storeTimelineUpdateRequest = new StoreTimelineUpdateRequestV1(labelTimelinesV1, storeTimelineEventsV1, storeTimelineStatsV1);
        String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

        try {
            // Retrofit's execute throws IOException when the cloud cannot be reached, while an
            // HTTP error status returns normally with isSuccessful false.
            Response<Void> response = cloudRetrofitFactory.create(InternalTimelineRetrofitV1.class).updateStoreTimeline(storeUuid, storeTimelineUpdateRequest).execute();

            if (response.isSuccessful()) {

                // Only the rows that were read and sent are deleted, so rows written while the
                // request was in flight stay for a later batch.
                labelTimelineService.deleteLabelTimelineStats(pricerLabelTimelineStats);
                labelTimelineService.deleteLabelTimelineEvents(pricerLabelTimelineEvents);

                storeTimelineService.deleteStoreTimelineStats(storeTimelineStats);
                storeTimelineService.deleteStoreTimelineEvents(storeTimelineEvents);

                log.info("L46211 : Timeline statistics batch successfully submitted and removed");

                return BATCH_SUCCESSFULLY_SUBMITTED_AND_REMOVED;

            } else {
                log.warn("L46212 : Timeline statistics batch submission failed with http stats {}", response.code());
                return BATCH_SUBMISSION_FAILED;
            }
        } catch (IOException ex) {
            log.warn("L46231 : Timeline statistics batch submission failed, no cloud connection");
            return BATCH_SUBMISSION_FAILED;
        }

    }

    private List<LabelTimelineV1> createLabelTimelinesV1(Set<String> barcodeSet, List<PricerLabelTimelineStats> pricerLabelTimelineStats, List<PricerLabelTimelineEvent> pricerLabelTimelineEvents) {

        Map<String, PricerLabelPersistentProperties> pricerLabelPersistentProperties =
                pricerLabelPersistentPropertiesService.getAllPersistentPropertiesInBarcodeBatch(barcodeSet).stream()
                        .collect(Collectors.toMap((pricerLabelPersistentPropertiesItem) -> pricerLabelPersistentPropertiesItem.getBarcode().getBarcode(), Function.identity()));

        Map<String, LabelTimelineV1> labelTimelinesByBarcode = Maps.newHashMap();
        // Builds one timeline per barcode on first sight and appends each statistics row in page
        // order, for example three rows for one barcode give one timeline with three statistics
        // entries.
        for( PricerLabelTimelineStats timelineStats : pricerLabelTimelineStats ) {
            LabelTimelineV1 timeline = labelTimelinesByBarcode.get(timelineStats.getBarcode());
            if( timeline == null ) {
                timeline = createLabelTimelineV1( timelineStats.getBarcode(), pricerLabelPersistentProperties.get(timelineStats.getBarcode()) );
                labelTimelinesByBarcode.put( timelineStats.getBarcode(), timeline );
            }
            LabelTimelineStatsV1 timelineStatsV1 = modelMapper.toApiV1(timelineStats);
            timeline.getLabelStatsTimeline().add(timelineStatsV1);
        }

        for( PricerLabelTimelineEvent timelineEvent : pricerLabelTimelineEvents ) {
            LabelTimelineEventV1 timelineEventV1 = modelMapper.toApiV1(timelineEvent);
            // The lookup relies on each event's barcode being among the page's barcodes, since
            // events were fetched for barcodeSet only.
            LabelTimelineV1 timeline = labelTimelinesByBarcode.get(timelineEvent.getBarcode());
            timeline.getLabelEventTimeline().add(timelineEventV1);
        }

        // The result comes from a HashMap, so the order of timelines in the request does not
        // follow the page order.
        return newArrayList(labelTimelinesByBarcode.values());

    }

    private LabelTimelineV1 createLabelTimelineV1(String barcode, PricerLabelPersistentProperties pricerLabelPersistentProperties) {

        Instant firstLinked = null;
        // The first-linked time is read as epoch milliseconds and converted to an Instant; it
        // stays null when properties or the time are missing.
        if( pricerLabelPersistentProperties != null && pricerLabelPersistentProperties.getFirstLinked() != null ) {
            firstLinked = Instant.ofEpochMilli(pricerLabelPersistentProperties.getFirstLinked().getTime());
        }

        // -1 is sent as the hardware revision when no properties or no revision are stored.
        byte hardwareRevision = -1;
        if( pricerLabelPersistentProperties != null && pricerLabelPersistentProperties.getHardwareRevision() != null ) {
            hardwareRevision = pricerLabelPersistentProperties.getHardwareRevision();
        }

        // The two empty lists are filled afterwards with statistics and events by
        // createLabelTimelinesV1.
        return new LabelTimelineV1(barcode,
                firstLinked,
                hardwareRevision,
                Lists.newArrayList(),
                Lists.newArrayList());

    }

    // The loop in submitTimelineStatistics continues only on
    // BATCH_SUCCESSFULLY_SUBMITTED_AND_REMOVED and stops on either of the other two values.
    public enum TimelineBatchSubmissionResponse {

        BATCH_SUCCESSFULLY_SUBMITTED_AND_REMOVED,
        NO_MORE_DATA_TO_SUBMIT,
        BATCH_SUBMISSION_FAILED

    }

}
