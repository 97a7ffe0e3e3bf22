/*
 * Represents up to 12 transceivers on one basestation that transmit together, and provides its
 * encodings. Groups are built from a link department, a location response string or a
 * comma-separated db string. fromDepartment, fromString and parseLinkTrxGroup return null for
 * missing input or when no basestation is found. Address keys are computed once and are what the
 * transmission statistics match against label home transceivers. recordTransmissionStart and
 * recordTransmissionEnd bracket one transmission per protocol specification and queue the elapsed
 * milliseconds to TransmissionTimeCounterService.
 */
package se.tortevio.plframetransmission;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.infrastructure.TrxProperties;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.response.ResponseInfoList;

public class TrxGroup {

    private static final Logger logger = LogManager.getLogger(TrxGroup.class);

    protected final Basestation basestation;
    protected final Set<TransceiverAddress> transceiverAddresses;
    protected final List<String> addressKeys;

    /**
     * Start time of each transmission in progress, keyed by protocol specification. Entries are
     * added by recordTransmissionStart and removed by recordTransmissionEnd, and they take no part
     * in equals or hashCode.
     */
    protected Map<ProtocolSpecification, Long> transmissionStartTimes = new HashMap<>();

    public TrxGroup(Basestation basestation, Set<TransceiverAddress> transceiverAddresses) {
        // Oversized groups are rejected before any field is set.
        if (transceiverAddresses.size() > 12) {
            throw new PricerRuntimeException("Trx groups with more than 12 trxes are not allowed.");
        }
        this.basestation = basestation;
        // unmodifiableSet gives a read-only view of the caller's set, not a copy. addressKeys are
        // derived from it only once, just below, so callers must not change the set after
        // construction.
        this.transceiverAddresses = Collections.unmodifiableSet(transceiverAddresses);
        // Must come after basestation is assigned, because buildAddressKeys reads its name.
        this.addressKeys = buildAddressKeys();
    }

    public static TrxGroup fromDepartment(LinkDepartment department) {
        if (department == null) {
            return null;
        }
        Set<TransceiverAddress> trxAddresses = department.getTrxSet().stream().map(TrxProperties::getAddress).collect(Collectors.toSet());
        // The basestation is looked up by name through the application context; create returns
        // null if none is found.
        return create(PricerApplicationContextHolder.getBean(InfrastructureServiceInternal.class).getBasestationByName(department.getBSName()), trxAddresses);
    }

    /**
     * Recreates a TrxGroup from the result string of a trx location request.
     *
     * @param responseString result string from a trx location request
     * @return the trxgroup mentioned in the response string
     */
    public static TrxGroup fromString(String responseString) {
        if (Strings.isNullOrEmpty(responseString)) {
            return null;
        }
        ResponseInfoList responseList = new ResponseInfoList(responseString);
        responseList.retainBestName();
        // The list is reduced by retainBestName before conversion. The 12 passed here equals the
        // constructor's limit.
        List<TransceiverAddress> addresses = responseList.toTransceiverAddresses(12);
        return create(responseList.getBasestation(), new HashSet<>(addresses));
    }

    public static SingleTrxGroup parseLatestSingle(String showTransceiverResult) {
        // Each comma-separated part is parsed on its own, and parts without a basestation are
        // dropped. The rest are sorted ascending by the count of their head entry, so the last one
        // has the highest count; for counts 2, 7 and 5 the part with 7 is chosen. On a tie the
        // later part in the input wins, because sorting an ordered stream is stable.
        List<ResponseInfoList> responseInfos = Stream.of(showTransceiverResult.split(","))
                .map(ResponseInfoList::new)
                .filter(l -> l.getBasestation() != null)
                .sorted(Comparator.comparingInt(l -> l.peekHead().getCount()))
                .collect(Collectors.toList());
        ResponseInfoList lastResponse;
        if (responseInfos.isEmpty()) {
            return null;
        } else {
            lastResponse = responseInfos.get(responseInfos.size() - 1);
        }
        return SingleTrxGroup.fromResponseInfoList(lastResponse);
    }

    /**
     * Recreate a TrxGroup as it was created by the method {@link #toDbString()}
     *
     * @param dbString the db string of a trx group
     * @return the trx group encoded in the string.
     */
    public static TrxGroup parseLinkTrxGroup(String dbString) {
        if (Strings.isNullOrEmpty(dbString)) {
            return null;
        }

        String bsName = null;
        Set<TransceiverAddress> trxAddresses = new HashSet<>();

        String pair[];
        // Each element has the form name|port:cable, for example BS1|3:0, which the split on | or
        // : turns into three parts.
        String elements[] = dbString.split(",");
        for (String element : elements) {
            pair = element.split("[|:]");
            // Malformed elements are logged and skipped rather than failing the whole string.
            if (pair.length != 3) {
                logger.error("L45904 : Unable to parse linkTrxGroup '{}'", dbString);
            } else {
                // Each well-formed element overwrites bsName, so the last one decides the
                // basestation; if none is well-formed, bsName stays null.
                bsName = pair[0];

                try {
                    int port = Integer.parseInt(pair[1]);
                    int cable = Integer.parseInt(pair[2]);
                    trxAddresses.add(TransceiverAddress.createInstanceFromDB(port, cable));
                } catch (NumberFormatException nfe) {
                    logger.error("L45905 : Unable to parse linkTrxGroup '{}'", dbString);
                }
            }
        }
        // If every element with a name had unparsable numbers, a found basestation still gets a
        // group with no transceivers.
        return create(PricerApplicationContextHolder.getBean(InfrastructureServiceInternal.class).getBasestationByName(bsName), trxAddresses);
    }

    private static TrxGroup create(Basestation basestation, Set<TransceiverAddress> transceiverAddresses) {
        return basestation == null ? null : new TrxGroup(basestation, transceiverAddresses);
    }

    private List<String> buildAddressKeys() {
        // Each key is the basestation name, a bar, then the transceiver's db address, ordered by
        // port number; toKeyString joins these keys.
        return transceiverAddresses.stream()
                .sorted(Comparator.comparingInt(TransceiverAddress::getPortNo))
                .map(s -> getBasestation().getName() + "|" + s.getTrxAddressDB())
                .collect(Collectors.toList());
    }

    /**
     * Converts the trx group to bitmask format, with a cleared bit for each trx
     */
    public byte[] toBitmask() {
        // All 16 bytes start as 0xff, meaning no transceiver is selected; each member then clears
        // one bit.
        byte bitmask[] = new byte[16];
        for (int i = 0; i < bitmask.length; i++) {
            bitmask[i] = (byte) 0xff;
        }

        for (TransceiverAddress transceiverAddress : transceiverAddresses) {
            int bit = transceiverAddress.getPortNo();
            int byteCable = transceiverAddress.getCableIndex();
            // The byte index is port / 8 plus 4 per cable index, and the bit is port % 8. For
            // example, port 10 on cable 1 clears bit 2 of byte 5, which becomes 0xfb.
            bitmask[(bit / 8) + byteCable * 4] &= ~(0x01 << (bit % 8));
        }
        return bitmask;
    }

    public final void recordTransmissionEnd(ProtocolSpecification protocolSpecification) {
        Long startTime = transmissionStartTimes.get(protocolSpecification);
        // Nothing is queued when no start was recorded for this specification.
        if (startTime == null) {
            logger.debug("D26352 : Transmission start time not set. Transmission time not updated. This is not an error but might occur if eg a calibration is aborted.");
            return;
        }

        // Elapsed wall-clock milliseconds, so the timestamp given to recordTransmissionStart must
        // also be in epoch milliseconds. Removing the entry means a second end call for the same
        // specification queues nothing.
        long transmissionTime = System.currentTimeMillis() - startTime;
        transmissionStartTimes.remove(protocolSpecification);
        logger.trace("L26153 : TRX group: {} transmission duration of: {}ms recorded", this.toString(), transmissionTime);

        // The service is fetched from the application context because groups are created with new.
        // queueTransmissionTime only enqueues, so the database work happens later on the consumer
        // thread.
        PricerApplicationContextHolder.getBean(TransmissionTimeCounterService.class).queueTransmissionTime(this, protocolSpecification, transmissionTime);
    }

    public void recordTransmissionStart(ProtocolSpecification protocolSpecification, long timestamp) {
        // A later start for the same specification overwrites the earlier one.
        transmissionStartTimes.put(protocolSpecification, timestamp);
    }

    /**
     * Returns the address keys of the trx group joined by commas
     */
    public String toKeyString() {
        return getAddressKeys().stream().collect(Collectors.joining(","));
    }

    /**
     * Converts the trx group to link trx group db format
     */
    public String toDbString() {
        // Writes the format that parseLinkTrxGroup reads, using the db forms of port and cable,
        // which createInstanceFromDB takes on parsing.
        return transceiverAddresses.stream()
                .sorted(Comparator.comparingInt(TransceiverAddress::getPortNo))
                .map(s -> basestation.getName() + "|" + s.getPortNoForDB() + ":" + s.getCableIndexForDB()).collect(Collectors.joining(","));
    }

    @Override
    public String toString() {
        return "TrxGroup{" +
                "bsName='" + basestation.getName() + '\'' +
                ", trxAddresses=" + transceiverAddresses +
                '}';
    }

    public boolean sameBasestation(TrxGroup other) {
        // Compares basestation names only, whereas equals uses Basestation.equals.
        return this.getBasestation().getName().equals(other.getBasestation().getName());
    }

    @Override
    public boolean equals(Object o) {
        // Two groups are equal when their basestation and transceiver address set are equal. Start
        // times are ignored, and the address keys need no separate check because they are derived
        // from those two fields.
        if (o == this) {
            return true;
        }
        if (!(o instanceof TrxGroup)) {
            return false;
        }

        final TrxGroup other = (TrxGroup) o;
        // canEqual lets a subclass that overrides it refuse to equal a plain TrxGroup, which keeps
        // equals symmetric.
        if (!other.canEqual((Object) this)) {
            return false;
        }

        final Object this$basestation = this.getBasestation();
        final Object other$basestation = other.getBasestation();

        if (this$basestation == null ? other$basestation != null : !this$basestation.equals(other$basestation)) {
            return false;
        }

        final Object this$transceiverAddresses = this.getTransceiverAddresses();
        final Object other$transceiverAddresses = other.getTransceiverAddresses();

        return !(this$transceiverAddresses == null ? other$transceiverAddresses != null : !this$transceiverAddresses.equals(other$transceiverAddresses));
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TrxGroup;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, using 43 for a null field, so equal groups get
        // equal hashes.
        final int PRIME = 59;
        int result = 1;
        final Object $basestation = this.getBasestation();
        result = result * PRIME + ($basestation == null ? 43 : $basestation.hashCode());
        final Object $transceiverAddresses = this.getTransceiverAddresses();
        result = result * PRIME + ($transceiverAddresses == null ? 43 : $transceiverAddresses.hashCode());
        return result;
    }

    public Basestation getBasestation() {
        return this.basestation;
    }

    public Set<TransceiverAddress> getTransceiverAddresses() {
        return this.transceiverAddresses;
    }

    public List<String> getAddressKeys() {
        return this.addressKeys;
    }
}
