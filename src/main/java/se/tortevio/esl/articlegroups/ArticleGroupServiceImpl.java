/*
 * Rebuilds article groups from the stored configurations: each configuration names an item
 * property, and each value of that property becomes one group. For each value, the labels found by
 * it are located, their positions scaled into Points, far outliers dropped when there are more
 * than three, and the minimal bounding box and barycenter stored as strings with the group. A
 * value with no located label takes the position and shape of an earlier label-less group, if one
 * existed. The service also replaces the configuration set, reads groups, and marks edited groups
 * unsubmitted before pushing them to the cloud.
 */
package se.tortevio.esl.articlegroups;

import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.shapes.Polygon;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.articlegroups.math.BoundingBoxUtil;
import se.tortevio.esl.articlegroups.math.Point;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.entity.ArticleGroupConfiguration;
import se.tortevio.jpa.repositories.ArticleGroupConfigurationRepository;
import se.tortevio.jpa.repositories.ArticleGroupRepository;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.search.SearchServiceInternal;

@Service("ArticleGroupService")
public class ArticleGroupServiceImpl implements ArticleGroupServiceInternal {

    private static final Logger log = LogManager.getLogger(ArticleGroupServiceImpl.class);

    private final ArticleGroupConfigurationRepository configurationRepository;
    private final ArticleGroupRepository articleGroupRepository;
    private final ItemServiceInternal itemService;
    private final SearchServiceInternal searchService;
    private final PricerLabelServiceInternal pricerLabelService;
    private final CloudApiServiceInternal cloudApiService;
    private final BoundingBoxUtil boundingBoxUtil;
    private final DateTimeService dateTimeService;
    private final SystemParameterInternal systemParameter;

    /**
     * Every collaborator is injected here and held in a final field; no method reassigns them.
     */
    @Autowired
    public ArticleGroupServiceImpl(ArticleGroupConfigurationRepository configurationRepository,
                            ArticleGroupRepository articleGroupRepository,
                            ItemServiceInternal itemService,
                            SearchServiceInternal searchService,
                            PricerLabelServiceInternal pricerLabelService,
                            CloudApiServiceInternal cloudApiService,
                            BoundingBoxUtil boundingBoxUtil,
                            DateTimeService dateTimeService,
                            SystemParameterInternal systemParameter) {
        this.configurationRepository = configurationRepository;
        this.articleGroupRepository = articleGroupRepository;
        this.itemService = itemService;
        this.searchService = searchService;
        this.pricerLabelService = pricerLabelService;
        this.cloudApiService = cloudApiService;
        this.boundingBoxUtil = boundingBoxUtil;
        this.dateTimeService = dateTimeService;
        this.systemParameter = systemParameter;
    }

    @Override
    @Transactional
    public Collection<ArticleGroupConfiguration> saveConfiguration(Collection<ArticleGroupConfiguration> configuration) {
        try {
            // Remove old
            this.configurationRepository
                    .findAll()
                    .forEach(oldConfig -> {
                        // removeIf both tests and mutates. A stored configuration whose property
                        // name also appears in the incoming collection is kept as stored, and its
                        // match is dropped from the input, so the caller's collection must be
                        // mutable and each entry needs a non-null property name. Example: stored
                        // {color, brand} with incoming {brand, size} keeps brand, deletes color
                        // and saves size.
                        if (!configuration.removeIf(conf -> conf.getPropertyName().equals(oldConfig.getPropertyName()))) {
                            // Groups pointing at an unmatched configuration are deleted before the
                            // configuration itself, so no group is left referring to a removed
                            // one.
                            this.articleGroupRepository.deleteByArticleGroupConfigurationId(oldConfig.getId());
                            this.configurationRepository.delete(oldConfig);
                        }
                    });
            // Store new config
            new HashSet<>(configuration).forEach(this.configurationRepository::save);

            // The result is re-read from the repository, so it holds the kept stored entries
            // rather than the caller's matching objects.
            return getConfiguration();
        } catch (Exception e) {
            // Any failure is wrapped as unchecked, which under Spring's default rollback rule
            // undoes the deletions made above.
            log.error("L44745 : Failed to save configuration.", e);
            throw new RuntimeException("Failed to save configuration", e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<ArticleGroupConfiguration> getConfiguration() {
        try {
            // Copies the repository's Iterable into a list while the read-only transaction is
            // still open.
            return StreamSupport.stream(this.configurationRepository.findAll().spliterator(), false).collect(Collectors.toList());
        } catch (Exception e) {
            // Unlike the other failures in this class, this one is logged at debug level before
            // being rethrown.
            log.debug("L44746 : Failed to get configuration", e);
            throw new RuntimeException("Failed to get configuration", e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<ArticleGroup> getGroups(Long configurationId) {
        try {
            // Only groups whose configuration id matches are returned, copied into a list.
            return StreamSupport.stream(this.articleGroupRepository.findByArticleGroupConfigurationId(configurationId).spliterator(), false)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("L44751 : Failed to get groups", e);
            throw new RuntimeException("Failed to get groups", e);
        }
    }

    @Override
    @Transactional
    public ArticleGroup getArticleGroup(Long articleGroupId) {
        return this.articleGroupRepository.findOne(articleGroupId);
    }

    @Override
    @Transactional
    public void saveArticleGroup(ArticleGroup articleGroup) {
        // Clearing the submitted flag before saving marks the group as changed for the cloud
        // submission that follows.
        articleGroup.setSubmitted(false);
        this.articleGroupRepository.save(articleGroup);
        try {
            this.cloudApiService.submitArticleGroupsToCloud(false);
        } catch (PricerCloudCommunicationException e) {
            // A cloud failure is only logged; because the exception is caught, the save is not
            // rolled back.
            log.warn("L44944 : Failed to submit article groups to cloud.");
        }
    }

    @Override
    @Transactional
    public void computeGroups() {
        // Groups without labels but with a stored position, kept to restore their shapes.
        final Iterable<ArticleGroup> articleGroupWithoutLabels = this.articleGroupRepository.findByNumberOfLabelsAndPositionNotNull(0);

        // Every group is deleted and rebuilt. The label-less groups were read first, so their
        // positions and shapes are still held in memory for the restore step below.
        this.articleGroupRepository.deleteAll();

        // The spread limit multiplies the average distance from the barycenter, and it is read
        // once for the whole run.
        final float articleGroupSpreadLimit = this.systemParameter.getFloat(SystemParameters.ARTICLE_GROUP_SPREAD);

        for (ArticleGroupConfiguration configuration : this.configurationRepository.findAll()) {
            final String propertyName = configuration.getPropertyName();
            // Each value of the configured property yields at most one group.
            for (ItemPropertyValue item : this.itemService.getItemPropertyValues(new ItemPropertyName(propertyName))) {
                log.debug("L44792 : Creating group: {}={}", propertyName, item);
                final Collection<ESLBarcode> eslBarcodes = this.searchService.getEslBarcodesByItemProperty(item);
                // A LinkedList is used because outliers are later removed through its iterator.
                final List<Point> points = new LinkedList<>();

                // Data for barycentric coordinates
                double sumX = 0, sumY = 0;
                // Data to handle floor changes
                int floor = Integer.MIN_VALUE;
                // Labels without a geolocation are skipped, so they neither count toward the group
                // nor move the barycenter.
                for (ESLBarcode barcode : eslBarcodes) {
                    try {
                        PricerLabel pricerLabel = this.pricerLabelService.getPricerLabel(new ValidESLBarcode(barcode));
                        if (pricerLabel.getGeoLocation() == null) {
                            continue;
                        }
                        final Position position = ConversionUtil.restorePosition(pricerLabel.getGeoLocation());
                        // Points hold thousandths as rounded longs, so an x of 12.3456 becomes
                        // 12346; the sums below keep the unrounded doubles.
                        points.add(new Point(Math.round(position.getX() * 1000.0), Math.round(position.getY() * 1000.0)));
                        // Sum to compute barycentric coordinates for group.
                        sumX += position.getX();
                        sumY += position.getY();
                        // Determine floor for group.
                        if (floor != Integer.MIN_VALUE) {
                            // The first located label fixes the floor. A label on another floor
                            // throws an exception that no catch here handles, which aborts the
                            // whole rebuild.
                            if (floor != position.getFloor()) {
                                // Two floors within one article group are not supported.
                                throw new PricerRuntimeException("Multiple floors not supported.");
                            }
                        }
                        floor = position.getFloor();
                    } catch (InvalidBarcodeException e) {
                        // Labels with invalid barcodes are skipped without logging
                    } catch (IOException e) {
                        // A position that cannot be restored skips only that label.
                        log.warn("L44762 : Invalid position in database", e);
                    }
                }
                // Items with a null value produce no group at all, not even a restored one.
                if (item.getValue() != null) {
                    if (points.isEmpty()) {
                        // Look for a stored shape of this group to restore
                        final ArticleGroup groupWithExistingShapes = Iterables.find(articleGroupWithoutLabels,
                                group -> group.getArticleGroupConfiguration().getId().equals(configuration.getId())
                                        && group.getPropertyValue().equals(item.getValue()),
                                null);
                        if (groupWithExistingShapes != null) {
                            // The restored group keeps the old position and shape strings, with a
                            // label count of zero and submitted set to false.
                            this.articleGroupRepository.save(new ArticleGroup(null, configuration,
                                    item.getValue(),
                                    this.dateTimeService.getCurrentDate(),
                                    0, groupWithExistingShapes.getPosition(),
                                    groupWithExistingShapes.getShape(), false));
                            log.debug("L44945 : Group {} created. With manually managed shape restored.", item.getValue());
                        } else {
                            // No labels and no stored shape: group is saved without position and shape
                            this.articleGroupRepository.save(new ArticleGroup(null, configuration, item.getValue(), this.dateTimeService.getCurrentDate(),
                                    0, null, null, false));
                            log.debug("L44941 : Group {} created. With no shape available.", item.getValue());
                        }
                        // Skips the bounding-box step, which needs at least one point.
                        continue;
                    }

                    // The label count is taken before outlier removal, so excluded labels still
                    // count.
                    int labelCount = points.size();
                    // Computing barycentric coordinates
                    float centerX = (float) (sumX / points.size());
                    float centerY = (float) (sumY / points.size());

                    // For groups with more than three labels, points far from the
                    // barycenter are excluded as outliers.
                    if (points.size() > 3) {
                        // Computing average distance from barycenter
                        final double averageDistance = points.stream()
                                .mapToDouble(point -> Math.sqrt(((point.getX() - centerX) * (point.getX() - centerX))
                                        + ((point.getY() - centerY) * (point.getY() - centerY))))
                                .sum() / points.size();

                        // The sums restart so that the final barycenter covers only the kept
                        // points, now taken from the rounded Point coordinates.
                        sumX = 0;
                        sumY = 0;

                        // Removing potential outliers
                        for (Iterator<Point> i = points.iterator(); i.hasNext(); ) {
                            Point point = i.next();
                            double distance = Math.sqrt(((point.getX() - centerX) * (point.getX() - centerX))
                                    + ((point.getY() - centerY) * (point.getY() - centerY)));
                            // Worked case with a spread limit of 2: points (0,0), (1,0), (0,1),
                            // (1,1) and (10,10) give a center of (2.4,2.4), distances of 3.39,
                            // 2.78, 2.78, 1.98 and 10.75, and an average of 4.34. Only (10,10),
                            // beyond 8.67, is removed, and the barycenter becomes (0.5,0.5). The
                            // test is strict, so a point exactly at the threshold stays.
                            if (distance > averageDistance * articleGroupSpreadLimit) {
                                i.remove();
                            } else {
                                sumX += point.getX();
                                sumY += point.getY();
                            }
                        }
                    }
                    // This is reachable only when outlier removal drops every point, for instance
                    // with a negative spread limit.
                    if (points.size() == 0) {
                        log.debug("L44798 : No positions available. Group {} not created.", item.getValue());
                    } else {
                        // Computing minimal bounding box
                        final Polygon boundingBox = this.boundingBoxUtil.createBoundingBox(points, floor);
                        // Divides by the kept count, which matches the sums rebuilt in the outlier
                        // loop when that loop ran.
                        final double barycentricX = sumX / points.size();
                        final double barycentricY = sumY / points.size();

                        // A conversion failure drops only this group, with a warning, and the loop
                        // carries on with the next value.
                        try {
                            // Generate positions as strings, ready to store in the database.
                            final String barycentricPosition = ConversionUtil.convertPosition(new Position(barycentricX, barycentricY, floor));
                            final String shapeString = ConversionUtil.convertShape(boundingBox);
                            this.articleGroupRepository.save(new ArticleGroup(null, configuration,
                                    item.getValue(), this.dateTimeService.getCurrentDate(),
                                    labelCount, barycentricPosition, shapeString, false));
                            log.debug("L44799 : Group {} created. Shape has been generated.", item.getValue());
                        } catch (IOException e) {
                            log.warn("L44763 : IOException when obfuscating geo position.");
                        }
                    }
                }
            }
        }
        // Submission runs once, after every configuration is rebuilt. Unlike in saveArticleGroup,
        // a failure here is not caught, so it leaves the method.
        this.cloudApiService.submitArticleGroupsToCloud(true);
    }
}
