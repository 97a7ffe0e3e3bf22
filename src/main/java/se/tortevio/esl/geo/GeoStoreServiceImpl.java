/*
 * Keeps the store map as a history of rows: every save inserts a new GeoStoreEntity holding the
 * map and, separately, its routing, each as JSON that is gzip-compressed and Base64-encoded.
 * Loading reads the first row of the repository's ordering by creation (limited to published rows
 * for the public view) and falls back to a built-in default store when there are no rows.
 * saveGeoStore validates the store, assigns missing ids and sends it to the cloud when it has
 * routing, while updateEdge reads the current map, changes one edge and stores the result as a new
 * row. All JSON goes through getObjectMapper, so Dimension and Point values use this package's
 * serializers.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.pojo.geo.GeoEdgeData;
import se.tortevio.basesupport.pojo.geo.GeoFloor;
import se.tortevio.basesupport.pojo.geo.GeoFloorLayer;
import se.tortevio.basesupport.pojo.geo.GeoStore;
import se.tortevio.basesupport.pojo.geo.GeoStorePolygon;
import se.tortevio.basesupport.pojo.geo.GeoStorePosition;
import se.tortevio.basesupport.pojo.geo.GeoStoreWrapper;
import se.tortevio.basesupport.pojo.geo.GeoTransformation;
import se.tortevio.basesupport.pojo.geo.GeoWorldLocation;
import se.tortevio.basesupport.pojo.geo.routing.Routing;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.GeoStoreEntity;
import se.tortevio.jpa.repositories.GeoStoreRepository;
import se.tortevio.license.NotLicensedException;

@Service("GeoStoreService")
public class GeoStoreServiceImpl implements GeoStoreServiceInternal {

    private final static Logger log = LogManager.getLogger(GeoStoreServiceImpl.class);
    private final GeoStoreRepository geoStoreRepository;
    private final DateTimeService dateTimeService;
    private final CloudApiServiceInternal cloudApiService;

    @Autowired
    public GeoStoreServiceImpl( GeoStoreRepository geoStoreRepository,DateTimeService dateTimeService,
                                CloudApiServiceInternal cloudApiService) {
        this.geoStoreRepository = geoStoreRepository;
        this.dateTimeService = dateTimeService;
        this.cloudApiService =  cloudApiService;
    }

    /**
     * The wrapper passed in is changed in place by decorateWithIds and returned, so the caller
     * gets the generated ids.
     */
    @Override
    @Transactional
    public GeoStoreWrapper saveGeoStore(GeoStoreWrapper geoStoreWrapper) {
        try {
            GeoStore geoStore = geoStoreWrapper.getGeoStore();
            // Anything not greater than zero is rejected; this RuntimeException is not among the
            // caught types, so it leaves the method.
            if (!(geoStore.getDefaultShelfLength() > 0)) {
                throw new RuntimeException("Value of default shelf length must be larger than 0");
            }
            decorateWithIds(geoStore);
            String store = getObjectAsString(geoStore);
            String routing = null;
            if (geoStore.getRouting() != null){
                routing = getObjectAsString(geoStore.getRouting());
            }
            // The row is inserted before the cloud call; a communication or IO failure is rethrown
            // as a RuntimeException, which under Spring's default transaction rules rolls this
            // insert back.
            geoStoreRepository.save(new GeoStoreEntity(null, store, dateTimeService.getCurrentDate(),routing));
            // A store without routing is saved locally only and never submitted.
            if(routing != null) {
                cloudApiService.submitMapToCloud(geoStoreWrapper, store, routing);
            }
        } catch (NotLicensedException e) { //This is not an error
            // A missing license is only logged, and the wrapper is returned as if the save
            // succeeded.
            log.warn("L44401 : Submitting map to cloud is not supported by license.");
        } catch (IOException | PricerCloudCommunicationException e) {
            throw new RuntimeException("Failed to save map.", e);
        }
        return geoStoreWrapper;
    }

    /**
     * synchronized keeps two read-modify-write edits on this service from interleaving, which
     * could otherwise drop one change.
     */
    @Override
    public synchronized GeoStoreWrapper updateEdge(GeoEdgeData updated) {
        // With no saved rows the default store is returned as it is: the edit is not applied and
        // nothing is persisted.
        if (geoStoreRepository.findOrderedByCreated(new PageRequest(0,1)).isEmpty()){
            return new GeoStoreWrapper(getDefaultStore());
        }
        try {
            // The edit starts from the newest saved map and is saved as a new newest entry.
            GeoStoreWrapper geoStoreWrapper = loadGeoStore(false);
            // The edge is changed inside the loaded store, which is then saved unchanged apart
            // from that edit.
            updateEdge(geoStoreWrapper.getGeoStore(), updated);
            mapToJsonAndPersist(geoStoreWrapper.getGeoStore());
            return new GeoStoreWrapper(geoStoreWrapper.getGeoStore());
        } catch (IOException e) {
            throw new RuntimeException("Failed to update map.", e);
        }
    }

    @Override
    public GeoStoreWrapper loadGeoStore(boolean fromPublicView) {
        // PageRequest(0, 1) asks for the first page of size one, so at most one row is read.
        List<GeoStoreEntity> entities ;
        if (fromPublicView) {
            entities = geoStoreRepository.findPublishedOrderedByCreated(new PageRequest(0, 1));
        } else {
            entities = geoStoreRepository.findOrderedByCreated(new PageRequest(0, 1));
        }
        if (!entities.isEmpty()) {
            try {
                return new GeoStoreWrapper(getGeoStore(entities));
            } catch (IOException e) {
                throw new RuntimeException("Failed to load map.", e);
            }
        } else {
            return new GeoStoreWrapper(getDefaultStore());
        }
    }

    /**
     * Uses the same encoding as saveGeoStore but skips validation, id assignment and cloud
     * submission.
     */
    private void mapToJsonAndPersist(GeoStore store) throws IOException {
        String map = getObjectAsString(store);
        String routing = null;
        if (store.getRouting() != null){
            routing = getObjectAsString(store.getRouting());
        }
        geoStoreRepository.save(new GeoStoreEntity(null, map, dateTimeService.getCurrentDate(),routing));
    }

    /**
     * Only ids that are null are generated, so existing ids stay stable between saves and
     * updateEdge can keep finding edges by them; only floor obstacles and their edges get ids.
     */
    private void decorateWithIds(GeoStore store) {
        for (GeoFloor floor : store.getFloors()) {
            for (GeoStorePolygon polygon : floor.getFloorObstacles()) {
                if (polygon.getId() == null) {
                    polygon.setId(generateNewId());
                }
                for (GeoEdgeData edge : polygon.getEdges()) {
                    if(edge.getId() == null) {
                        edge.setId(generateNewId());
                    }
                }
            }
        }
    }

    /**
     * A random UUID as text, for example 36 characters with hyphens.
     */
    private String generateNewId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reverses getObjectAsString: the stored text is Base64-decoded, gunzipped and parsed as JSON.
     */
    private GeoStore getGeoStore(List<GeoStoreEntity> entities) throws IOException {
        final GeoStoreEntity entity = entities.get(0);
        final ObjectMapper objectMapper = getObjectMapper();
        // The mapper is new for this call, so turning off this check affects only this read; JSON
        // fields with no matching property are skipped instead of failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String map = entity.getMap();
        final Base64InputStream b64decodeMap =
                new Base64InputStream(new ByteArrayInputStream(map.getBytes()));
        GeoStore geoStore = objectMapper.readValue(new GZIPInputStream(b64decodeMap), GeoStore.class);

        Routing routing = null;
        final String routingString = entity.getRouting();
        if ( routingString != null) {
            final Base64InputStream b64decodeRouting =
                    new Base64InputStream(new ByteArrayInputStream(routingString.getBytes()));
            routing = objectMapper.readValue(new GZIPInputStream(b64decodeRouting), Routing.class);
        }
        // Routing always comes from its own column, replacing any routing parsed from the map
        // JSON; a null column leaves the store without routing.
        geoStore.setRouting(routing);
        return geoStore;
    }

    /**
     * A null id is rejected; it is not an IOException, so it passes uncaught through the public
     * updateEdge.
     */
    private void updateEdge(GeoStore store, GeoEdgeData wrapper) {
        if ( wrapper.getId() == null) {
            throw new IllegalArgumentException("GeoEdgeData must have an id. ");
        }
        // Only edges of floor obstacles are searched; every edge with an equal id is updated, and
        // no match leaves the store unchanged but it is still saved.
        store.getFloors().stream()
                .flatMap(floor -> floor.getFloorObstacles().stream())
                .flatMap(obstacle -> obstacle.getEdges().stream())
                .filter(edge -> Objects.equals(edge.getId(), wrapper.getId()))
                .forEach(edge -> {

                    edge.setShelfLength(wrapper.getShelfLength());
                    edge.setLinkable(wrapper.isLinkable());
                });
    }

    /**
     * Built fresh on each call and never persisted here.
     */
    private GeoStore getDefaultStore() {
        GeoWorldLocation worldLocation = new GeoWorldLocation(59.331371, 18.053605);
        // The corners at -20 and 20 make a 40 by 40 square around the origin with one edge entry
        // per side; both lists are copied into ArrayLists so they can grow later.
        GeoStorePolygon polygon = new GeoStorePolygon("DefaultId0",
                new ArrayList<>(Arrays.asList(
                        new GeoStorePosition(-20, -20, 0),
                        new GeoStorePosition(-20, 20, 0),
                        new GeoStorePosition(20, 20, 0),
                        new GeoStorePosition(20, -20, 0))),
                new ArrayList<>(Arrays.asList(new GeoEdgeData("DefaultId1", null, false),
                        new GeoEdgeData("DefaultId2", null, false),
                        new GeoEdgeData("DefaultId3", null, false),
                        new GeoEdgeData("DefaultId4", null, false)))
        );
        // The two layer arguments (-20, -20, 40, 40) span the same 40 units as the square.
        GeoFloor floor = new GeoFloor(0, "", polygon,
                new ArrayList<>(),
                new ArrayList<>(),
                new GeoFloorLayer(-20, -20, 40, 40),
                new GeoFloorLayer(-20, -20, 40, 40));
        GeoTransformation transformation = new GeoTransformation();
        GeoStore store = new GeoStore(worldLocation, 0, new Routing(),
                Collections.singletonList(floor), null,
                Collections.singletonList(new GeoStorePosition(1, 0, 0)),
                Collections.singletonList(new GeoStorePosition(-1, 0, 0)),
                Collections.singletonList(transformation), 0.3f, 1.13f, GeoStore.GeoMapType.MAP_TYPE_2D);

        return store;
    }

    /**
     * A new mapper per call, with a module that routes Dimension and Point through this package's
     * serializers and deserializers.
     */
    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        final SimpleModule geoModule = new SimpleModule("GeoModule", new Version(1, 0, 0, null));
        geoModule.addSerializer(new DimensionSerializer());
        geoModule.addSerializer(new PointSerializer());
        geoModule.addDeserializer(Dimension.class, new DimensionDeserializer());
        geoModule.addDeserializer(Point.class, new PointDeserializer());
        mapper.registerModule(geoModule);
        return mapper;
    }

    private String  getObjectAsString(Object object) throws IOException {
        ObjectMapper objectMapper = getObjectMapper();
        // The JSON is pretty-printed; the added whitespace is mostly absorbed by the compression
        // that follows.
        String objectString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(objectString.getBytes("UTF-8"));
        // close must run before toByteArray so the gzip trailer is written; without it the stored
        // data would be truncated and GZIPInputStream could not read it back.
        gzipOutputStream.close();
        return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
    }
}
