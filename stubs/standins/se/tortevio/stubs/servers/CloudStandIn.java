// Stand-in for the cloud, the customer access server named by the system parameter CUSTOMER_ACCESS_SERVER (see README).
package se.tortevio.stubs.servers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.eclipse.jetty.server.Server;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plays the cloud on a port of 127.0.0.1. A store registers with a registration code and property
 * name sent after a Basic challenge; from then on its uploads (labels and items, article groups,
 * maps, timelines) are accepted when they carry the store hash it registered with, and kept as
 * JSON files in the store's folder. An IR position request is calculated in the background: the
 * download answers 404 until the positions are ready. A label's position is the average of the
 * located transceivers and the fingerprints (labels calibrated at a known position) it was heard
 * by, weighted by how strongly, on the floor that weighs most; a label heard by none gets none.
 */
public class CloudStandIn {

    /**
     * Every request enters handle, which collapses repeated slashes and routes by path to
     * timeline, fingerprint or submission. All files live under folder/storeUuid:
     * registration.json holds the storeHash that isRegistered compares on every later call, and
     * fingerprints.json carries calibrated labels from one calculation to the next. An IR position
     * upload gets the token storeUuid/irps-N and is queued on the single calculator thread;
     * calculations keeps each Future by that token, so the download answers Pending until it is
     * done. calculate is synchronized, so fingerprints.json is read and written by one calculation
     * at a time.
     */
    private final int port;
    private final File folder;
    private Server server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final ExecutorService calculator = Executors.newSingleThreadExecutor();
    private final Map<String, Future<ObjectNode>> calculations = new ConcurrentHashMap<>();
    private final AtomicLong requestNumber = new AtomicLong(System.currentTimeMillis());

    public CloudStandIn(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public void start() throws Exception {
        server = StandInServers.serve(port, null, this::handle);
        System.out.println("Cloud stand-in on http://127.0.0.1:" + getPort());
    }

    public void stop() throws Exception {
        server.stop();
        calculator.shutdownNow();
    }

    public int getPort() {
        return StandInServers.port(server);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI().replaceAll("/+", "/");
        System.out.println("Cloud: " + request.getMethod() + " " + path);
        if (path.startsWith("/api/internal/timeline/v1/stores/") && path.endsWith("/timeline")) {
            timeline(request, response, path.split("/")[6]);
        } else if (path.matches("/submission/2\\.0/[^/]+/fingerprint")) {
            fingerprint(request, response, path.split("/")[3]);
        } else if ("POST".equals(request.getMethod()) && path.startsWith("/submission/")) {
            submission(request, response, path);
        } else {
            StandInServers.sendText(response, 404, "No such call: " + path);
        }
    }

    private void submission(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
        String[] credentials = StandInServers.basicCredentials(request);
        if (path.equals("/submission/basic/2.0/register") && (credentials == null || credentials[0].isEmpty())) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"store registration\"");
            StandInServers.sendText(response, 401, "A registration code is needed");
            return;
        }
        String data = StandInServers.formField(request, "data");
        if (data == null) {
            StandInServers.sendText(response, 400, "No data part");
            return;
        }
        ObjectNode submission = (ObjectNode) mapper.readTree(data);
        String storeUuid = submission.path("storeUuid").asText();
        if (path.equals("/submission/basic/2.0/register")) {
            submission.put("registrationCode", credentials[0]).put("propertyName", credentials[1])
                    .put("registered", System.currentTimeMillis());
            save(storeUuid, "registration.json", submission);
            StandInServers.sendText(response, 200, "Store " + storeUuid + " registered");
            return;
        }
        if (!isRegistered(storeUuid, Base64.getDecoder().decode(submission.path("storeHash").asText("")))) {
            StandInServers.sendText(response, 403, "Store " + storeUuid + " is not registered");
            return;
        }
        switch (path) {
        case "/submission/basic/2.0/ping":
            StandInServers.sendText(response, 200, "OK");
            break;
        case "/submission/2.0/uploadItems":
        case "/submission/2.0/uploadArticleGroups":
        case "/submission/3.0/uploadWidget":
            save(storeUuid, path.substring(path.lastIndexOf('/') + 1) + "-" + System.currentTimeMillis() + ".json", submission);
            StandInServers.sendText(response, 200, "OK");
            break;
        case "/submission/2.0/uploadIrPositionRequest":
            byte[] irps = Base64.getDecoder().decode(submission.path("irpsRequest").asText());
            if ("gzip".equals(submission.path("irpsRequestContentEncoding").asText())) {
                irps = StandInServers.gunzip(irps);
            }
            JsonNode irpsRequest = mapper.readTree(irps);
            String token = storeUuid + "/irps-" + requestNumber.incrementAndGet();
            save(storeUuid, token.substring(storeUuid.length() + 1) + "-request.json", irpsRequest);
            calculations.put(token, calculator.submit(() -> calculate(storeUuid, irpsRequest)));
            StandInServers.sendText(response, 200, token);
            break;
        case "/submission/2.0/downloadIrPositionResponse":
            Future<ObjectNode> calculation = calculations.get(submission.path("url").asText());
            if (calculation == null || !calculation.isDone()) {
                StandInServers.sendText(response, 404, calculation == null ? "No such request" : "Pending");
            } else {
                try {
                    StandInServers.send(response, 200, "application/json", mapper.writeValueAsBytes(calculation.get()));
                } catch (Exception e) {
                    StandInServers.sendText(response, 500, "Calculation failed: " + e);
                }
            }
            break;
        default:
            StandInServers.sendText(response, 404, "No such call: " + path);
        }
    }

    private void timeline(HttpServletRequest request, HttpServletResponse response, String storeUuid) throws IOException {
        String[] credentials = StandInServers.basicCredentials(request);
        if (credentials == null || !credentials[0].equals(storeUuid)
                || !isRegistered(storeUuid, Base64.getDecoder().decode(credentials[1]))) {
            StandInServers.sendText(response, 401, "Store " + storeUuid + " is not registered");
            return;
        }
        save(storeUuid, "timeline-" + System.currentTimeMillis() + ".json", mapper.readTree(StandInServers.body(request)));
        StandInServers.send(response, 204, null, new byte[0]);
    }

    private void fingerprint(HttpServletRequest request, HttpServletResponse response, String storeUuid) throws IOException {
        String query = request.getQueryString();
        String storeHash = query == null ? "" : query.replaceFirst(".*storeHash=([^&]*).*", "$1");
        if (!isRegistered(storeUuid, Base64.getUrlDecoder().decode(storeHash))) {
            StandInServers.sendText(response, 403, "Store " + storeUuid + " is not registered");
            return;
        }
        ObjectNode state = mapper.createObjectNode();
        ArrayNode measurements = state.putArray("measurements");
        fingerprints(storeUuid).fieldNames().forEachRemaining(barcode -> measurements.addObject().put("barcode", barcode));
        state.putArray("requestedMeasurements");
        StandInServers.send(response, 200, "application/json", mapper.writeValueAsBytes(state));
    }

    /**
     * Keeps the labels of a fingerprint calibration that carry a manual position as fingerprints,
     * drops those the request names for removal, and positions every label of the request.
     */
    private synchronized ObjectNode calculate(String storeUuid, JsonNode request) throws IOException {
        ObjectNode fingerprints = fingerprints(storeUuid);
        request.path("fingerprintsForRemoval").forEach(barcode -> fingerprints.remove(barcode.asText()));
        boolean calibration = "FINGERPRINT_CALIBRATION".equals(request.path("requestType").asText());
        for (JsonNode label : request.path("labels")) {
            if (calibration && label.path("manual").has("location")) {
                ObjectNode fingerprint = fingerprints.putObject(label.path("barcode").asText());
                fingerprint.set("location", label.path("manual").path("location"));
                fingerprint.set("heard", heard(label));
            }
        }
        save(storeUuid, "fingerprints.json", fingerprints);

        Map<String, JsonNode> transceivers = new HashMap<>();
        request.path("transceivers").forEach(trx -> {
            if (trx.path("location").isObject()) {
                transceivers.put(trx.path("address").asText(), trx.path("location"));
            }
        });
        ObjectNode response = mapper.createObjectNode().put("status", "COMPLETED");
        ArrayNode positions = response.putArray("labelPositions");
        response.putArray("redoIrMeasurmement");
        for (JsonNode label : request.path("labels")) {
            String barcode = label.path("barcode").asText();
            Map<JsonNode, Double> weights = new HashMap<>();
            ObjectNode heard = heard(label);
            heard.fields().forEachRemaining(trx -> {
                if (transceivers.containsKey(trx.getKey())) {
                    weights.merge(transceivers.get(trx.getKey()), trx.getValue().asDouble(), Double::sum);
                }
            });
            // A fingerprint weighs by the sum, over the label's transceivers, of the smaller of
            // the two amplitudes; a label never counts as its own fingerprint.
            fingerprints.fields().forEachRemaining(fingerprint -> {
                double shared = 0;
                for (Iterator<String> trx = heard.fieldNames(); trx.hasNext();) {
                    String address = trx.next();
                    shared += Math.min(heard.path(address).asDouble(), fingerprint.getValue().path("heard").path(address).asDouble());
                }
                if (shared > 0 && !fingerprint.getKey().equals(barcode)) {
                    weights.merge(fingerprint.getValue().path("location"), shared, Double::sum);
                }
            });
            positions.addObject().put("barcode", barcode).set("position", weightedPosition(weights));
        }
        save(storeUuid, "positions-" + System.currentTimeMillis() + ".json", response);
        return response;
    }

    /** The strongest amplitude the label was heard with per transceiver address. */
    private ObjectNode heard(JsonNode label) {
        ObjectNode heard = mapper.createObjectNode();
        label.path("measurements").forEach(m -> heard.put(m.path("trxAddress").asText(),
                Math.max(heard.path(m.path("trxAddress").asText()).asInt(0), m.path("amplitude").asInt())));
        return heard;
    }

    private JsonNode weightedPosition(Map<JsonNode, Double> weights) {
        Map<Integer, Double> floors = new HashMap<>();
        weights.forEach((location, weight) -> floors.merge(location.path("floor").asInt(), weight, Double::sum));
        if (floors.isEmpty()) {
            return null;
        }
        // Example: weights 2 at (0,0) and 3 at (10,0) on floor 1 and 4 on floor 2 give floor
        // totals 5 and 4, so floor 1 wins with x = 30/5 = 6 and y = 0.
        int floor = floors.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        double x = 0, y = 0, sum = 0;
        for (Map.Entry<JsonNode, Double> entry : weights.entrySet()) {
            if (entry.getKey().path("floor").asInt() == floor) {
                x += entry.getKey().path("x").asDouble() * entry.getValue();
                y += entry.getKey().path("y").asDouble() * entry.getValue();
                sum += entry.getValue();
            }
        }
        return mapper.createObjectNode().put("x", x / sum).put("y", y / sum).put("floor", floor);
    }

    private ObjectNode fingerprints(String storeUuid) throws IOException {
        File file = new File(new File(folder, storeUuid), "fingerprints.json");
        return file.exists() ? (ObjectNode) mapper.readTree(file) : mapper.createObjectNode();
    }

    private boolean isRegistered(String storeUuid, byte[] storeHash) throws IOException {
        File registration = new File(new File(folder, storeUuid), "registration.json");
        return !storeUuid.isEmpty() && registration.exists() && Arrays.equals(storeHash,
                Base64.getDecoder().decode(mapper.readTree(registration).path("storeHash").asText("")));
    }

    private void save(String storeUuid, String name, JsonNode json) throws IOException {
        File file = new File(new File(folder, storeUuid), name);
        file.getParentFile().mkdirs();
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, json);
        System.out.println("Cloud: kept " + file.getPath());
    }
}
