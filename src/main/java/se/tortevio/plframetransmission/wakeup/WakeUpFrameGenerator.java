/*
 * Builds the infrared frame sequences sent to shelf labels before a command, chosen by protocol
 * and wakeup type. getWakeupFrames asks getWakeupScheme for a WakeupScheme, then turns each
 * WakeupPart into frames through createPartFrame, buildWakeupFrameBytes and encodeFrame: an
 * addressed part gives one frame per barcode among the first ten, and a broadcast part gives one
 * frame to the broadcast id. getWakeupTime works out the expected total separately from a request,
 * so its numbers must move in step with the schemes. getWakeupExtension adds a single broadcast
 * ping for extra time, and buildStopFrame and getStopPingFrame give frames tagged
 * STOP_CONTINUOUS_FRAME.
 */
package se.tortevio.plframetransmission.wakeup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.protocol.ProtocolType;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.framecodec.Utils;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.TagId;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;

public final class WakeUpFrameGenerator {
    private static final Logger LOGGER =
            LogManager.getLogger(WakeUpFrameGenerator.class);

    /**
     * A D1_PING template whose code is replaced by 0x80, addressed to the broadcast id and tagged
     * STOP_CONTINUOUS_FRAME. It is built once at class load, and getStopPingFrame hands the same
     * instance to every caller, so a change made through its setters is seen by all of them.
     */
    private static final Frame STOP_PING_FRAME =
            new Frame(BasestationFrameSpecification.buildTagFrame(buildWakeupFrameBytes(WakeupFrame.D1_PING, (byte)0x80, ValidESLBarcode.getBroadcastBarcode().getPLId()), TagId.STOP_CONTINUOUS_FRAME));

    /**
     * DM protocols get a set frame built by DMPLFrameSpecification from the protocol code. Every
     * other type gets the single byte 0xff. Both are tagged STOP_CONTINUOUS_FRAME with the
     * protocol mask of the spec's type.
     */
    public static Frame buildStopFrame(ProtocolSpecification protocol) {
        byte[] payload = protocol.getProtocolType() == ProtocolType.DM ? DMPLFrameSpecification.buildSetFrame(protocol.getProtocolCode()) : new byte[] {(byte) 0xff};
        return new Frame(encodeFrame(payload, TagId.STOP_CONTINUOUS_FRAME, protocol.getType().getProtocolMask()));
    }

    /**
     * Frames keep the order of the scheme's parts. totalWakeupTime sums every part, including
     * parts that produce no frame. For example, a DM FLASH_DURING_WAKEUP scheme with dual protocol
     * and no ack gives 1080 + 20 = 1100.
     */
    public static WakeupFrames getWakeupFrames(ProtocolSpecification protocolSpec, List<ValidESLBarcode> onCommandBarcodes,
                                               WakeUpSpecification wakeupSpecification, boolean fastTransmit) {
        LOGGER.debug("L46207 : Getting wakeup frames for protocol: {}, barcodes: {}, wakeupType: {}",
                protocolSpec,
                onCommandBarcodes.stream().map(ValidESLBarcode::getBarcode).collect(Collectors.joining(",")),
                wakeupSpecification.getWakeupType());

        // Only the first 10 barcodes are addressed during the wakeup
        List<ValidESLBarcode> onAddrWakeup = onCommandBarcodes.isEmpty() ? Collections.emptyList() : Lists.partition(onCommandBarcodes, 10).get(0);
        // Stays empty unless the wakeup type is FLASH_DURING_WAKEUP and the scheme has an
        // addressed part.
        List<ValidESLBarcode> onFlashBarcodes = new ArrayList<>();

        DeviceCapabilityReader deviceCapabilityReader = PricerApplicationContextHolder.getBean(DeviceCapabilityReader.class);
        // The flag is true only when the LED mode is not OFF and every addressed barcode reports
        // DUAL_PROTOCOL. With no barcodes, allMatch is true, so the flag then depends on the LED
        // mode alone.
        WakeupScheme wakeupScheme =
                getWakeupScheme(protocolSpec, wakeupSpecification, wakeupSpecification.getLedMode() != FlashLedStatsJob.LedMode.OFF && onAddrWakeup.stream().allMatch(b -> deviceCapabilityReader.hasFeature(EslFeature.DUAL_PROTOCOL, b)));
        int totalWakeupTime = wakeupScheme.getParts().stream().mapToInt(WakeupPart::getTime).sum();

        List<Frame> frames = new ArrayList<>();
        for (WakeupPart part : wakeupScheme.getParts()) {
            // An addressed part sends one frame per barcode, and only the last of them carries the
            // part's time. With no barcodes the part adds no frame, although its time is still
            // counted in totalWakeupTime.
            if (part.getAddressType() == WakeupPart.AddressType.ADDRESSED) {
                if (wakeupSpecification.getWakeupType() == WakeupType.FLASH_DURING_WAKEUP) {
                    onFlashBarcodes = onAddrWakeup;
                }
                for (ValidESLBarcode onCommandBarcode : onAddrWakeup) {
                    frames.add(createPartFrame(part, protocolSpec, onCommandBarcode.getPLId(), fastTransmit));
                }
                if (!onAddrWakeup.isEmpty()) {
                    frames.get(frames.size() - 1).setTransmitTime(part.getTime());
                }
            } else {
                // A broadcast part is sent once to the broadcast id and carries the whole part
                // time.
                Frame frame = createPartFrame(part, protocolSpec, ValidESLBarcode.getBroadcastBarcode().getPLId(), fastTransmit);
                frame.setTransmitTime(part.getTime());
                frames.add(frame);
            }
        }
        return new WakeupFrames(frames, totalWakeupTime, wakeupScheme.getFlashDuration(), wakeupScheme.getFlashDelay(), onFlashBarcodes);
    }

    /**
     * Only the PP4C default and freezer protocols (D1 ping) and the two DM protocols (DM ping) are
     * supported. Any other protocol is logged and raises IllegalArgumentException. The result
     * carries no flash (0, 0) and an empty flash list.
     */
    public static WakeupFrames getWakeupExtension(ProtocolSpecification protocolSpec, int extraTime) {

        WakeupPart part;
        switch (protocolSpec) {
            case PP4C_Default:
            case PP4C_FREEZER:
                part = createD1PingPart(extraTime);
                break;
            case PP4C_DMPL:
            case PP16A_DMPL:
                part = createDmPingPart(extraTime);
                break;
            default:
                LOGGER.error("L46289 : Internal error. This should never happen! Unable to get wakeup extension for protocol '{}'", protocolSpec);
                throw new IllegalArgumentException("Internal error. This should never happen! Unable to get wakeup extension for protocol '" + protocolSpec + "'");
        }

        Frame frame = createPartFrame(part, protocolSpec, ValidESLBarcode.getBroadcastBarcode().getPLId(), true);
        frame.setTransmitTime(extraTime);
        return new WakeupFrames(Collections.singletonList(frame), extraTime, 0, 0, new ArrayList<>());
    }

    /**
     * Takes the command, code, flags, payload and suffix from the template and converts plId to
     * bytes with Utils.longToBytes. A non-null overrideCode replaces the template's code; only
     * STOP_PING_FRAME passes one (0x80), and createPartFrame passes null.
     */
    private static byte[] buildWakeupFrameBytes(WakeupFrame wakeupFrame, Byte overrideCode, Long plId) {
        byte command = wakeupFrame.getCommand().getCode();
        byte code = wakeupFrame.getCode();
        byte flags = wakeupFrame.getFlags();
        byte[] payload = wakeupFrame.getPayload();
        byte[] suffix = wakeupFrame.getSuffix();
        byte[] barcode = Utils.longToBytes(plId);
        return PLFrameSpecification.buildFrame(command, overrideCode != null ? overrideCode : code, barcode,
                payload, suffix, flags);
    }

    /**
     * Single-frame parts get SINGLE_FRAME. Continuous parts get START_CONTINUOUS_FRAME when plId
     * is null or 0 or fastTransmit is off, and START_MULTI_CONTINUOUS_FRAME otherwise. The null
     * test must come before the comparison with 0, because unboxing a null Long throws
     * NullPointerException.
     */
    private static Frame createPartFrame(WakeupPart part, ProtocolSpecification protocolSpec, Long plId, boolean fastTransmit) {
        TagId tagId = TagId.SINGLE_FRAME;
        if (part.getTransmissionType() == WakeupPart.TransmissionType.CONTINUOUS) {
            if (plId == null || plId == 0 || !fastTransmit) {
                tagId = TagId.START_CONTINUOUS_FRAME;
            } else {
                tagId = TagId.START_MULTI_CONTINUOUS_FRAME;
            }
        }

        Frame frame = new Frame(encodeFrame(buildWakeupFrameBytes(part.getFrame(), null, plId), tagId, protocolSpec.getType().getProtocolMask()));
        // Marked finished only for continuous parts; single frames are left unfinished.
        frame.setFinished(part.getTransmissionType() == WakeupPart.TransmissionType.CONTINUOUS);
        return frame;
    }

    private static byte[] encodeFrame(byte[] payload, TagId tagId, byte requiredPLId) {
        return BasestationFrameSpecification.buildTagFrame(payload, tagId, requiredPLId);
    }

    /**
     * When changing the wakeup scheme, also review getWakeupTime() in this class.
     */
    private static WakeupScheme getWakeupScheme(ProtocolSpecification protocolSpec,
                                                WakeUpSpecification wakeupSpecification, boolean hasDualProtocol) {
        // PP4C default and freezer use these schemes. REGULAR is one 3100 ping. FLASH_OFF is one
        // 1100 ping. Flash types send an addressed flash of 1080 followed by a 20 ping, with flash
        // duration 8 and delay 1100.
        final WakeupType wakeupType = wakeupSpecification.getWakeupType();
        final FlashLedStatsJob.LedMode ledMode = wakeupSpecification.getLedMode();

        // Read on every call. When true, the ping after the flash grows by 2000, so the schemes
        // stay equal to getWakeupTime.
        boolean ackOnFlash = PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getBoolean(SystemParameters.REQUIRE_ACK_ON_FLASH);

        switch (protocolSpec) {
            case PP4C_FREEZER:
            case PP4C_Default:
                switch (wakeupType) {
                    case REGULAR:
                        return singlePartScheme(createD1PingPart(3100));
                    case FLASH_OFF:
                        ArrayList<WakeupPart> singleParts = new ArrayList<>();
                        singleParts.add(createD1PingPart( 1100 + (ackOnFlash ? 2000 : 0)));
                        return createScheme(singleParts, 0, 0);
                    default:
                        ArrayList<WakeupPart> parts = new ArrayList<>();
                        parts.add(new WakeupPart(getD1FlashFrame(ledMode), 1080, WakeupPart.AddressType.ADDRESSED, WakeupPart.TransmissionType.CONTINUOUS));
                        // 1080 + 20 = 1100, or 1080 + 2020 = 3100 with ack, which matches what
                        // getWakeupTime returns for SEGMENT.
                        parts.add(createD1PingPart(ackOnFlash ? 2020 : 20));
                        return createScheme(parts, 8, 1100);
                }
            case PP4C_Default_Warp:
                return broadcastScheme(WakeupFrame.D1_WARP, 100);
            case PP4C_IRKEY:
                return broadcastScheme(WakeupFrame.IRKEY_PING, 3100);
            case PP4C_DMPL:
            case PP16A_DMPL:
                // Is 1100 only when the LED is on and all addressed barcodes are dual protocol,
                // and 2100 otherwise. getWakeupTime decides this from the request's own barcode
                // instead.
                int wakeupTime = hasDualProtocol ? 1100 : 2100;
                switch (wakeupType) {
                    case REGULAR:
                        return singlePartScheme(createDmPingPart(4100));
                    case FLASH_OFF:
                        ArrayList<WakeupPart> singleParts = new ArrayList<>();
                        singleParts.add(createDmPingPart(wakeupTime + (ackOnFlash ? 2000 : 0)));
                        return createScheme(singleParts, 0, 0);
                    case FLASH_DURING_WAKEUP:
                        // Addressed flash for most of the wakeup time, followed by a short broadcast ping
                        ArrayList<WakeupPart> parts = new ArrayList<>();
                        // The flash plus the 20 ping equals wakeupTime, e.g. 2080 + 20 = 2100.
                        // With ack, a zero-time wakeup frame, a zero-time flash and a 2000 ping
                        // follow, giving 4100, the same as getWakeupTime.
                        parts.add(new WakeupPart(getDmFlashFrame(ledMode), wakeupTime - 20, WakeupPart.AddressType.ADDRESSED, WakeupPart.TransmissionType.CONTINUOUS));
                        parts.add(createDmPingPart(20));
                        if (ackOnFlash) {
                            parts.add(createDmWakeupPart());
                            parts.add(createFlashPart(ledMode));
                            parts.add(createDmPingPart(2000));
                        }
                        return createScheme(parts, 8, wakeupTime);
                    case FLASH_AFTER_WAKEUP:
                        // A 2100 ping, then zero-time addressed wakeup and flash frames, plus a
                        // 2000 ping when ack is required. That totals 2100 or 4100, as
                        // getWakeupTime returns for FLASH_AFTER_WAKEUP.
                        parts = new ArrayList<>();
                        parts.add(createDmPingPart(2100));
                        parts.add(createDmWakeupPart());
                        parts.add(createFlashPart(ledMode));
                        if (ackOnFlash) {
                            parts.add(createDmPingPart(2000));
                        }
                        return createScheme(parts, 8, wakeupTime);
                    default:
                        return broadcastScheme(WakeupFrame.D1_WARP, 100);
                }
            case PP16A_DMPL_Warp:
                return broadcastScheme(WakeupFrame.DM_WARP, 100);
            case PP16A_Default:
                return singlePartScheme(createD1PingPart(4100));
            default:
                LOGGER.error("L45666 : Internal error. This should never happen! Unable to get wakeup scheme for protocol '{}' (wakeUpSpecification: {})", protocolSpec, wakeupSpecification);
                throw new IllegalStateException("Internal error. This should never happen! Unable to get wakeup scheme for protocol '" + protocolSpec + "' (wakeUpSpecification: " + wakeupSpecification + ")");
        }
    }

    /**
     * No flash, so duration and delay are 0.
     */
    private static WakeupScheme singlePartScheme(WakeupPart part) {
        return new WakeupScheme(Collections.singletonList(part), 0, 0);
    }

    /**
     * One continuous broadcast part with no flash.
     */
    private static WakeupScheme broadcastScheme(WakeupFrame wakeupFrame, int time) {
        return new WakeupScheme(Collections.singletonList(new WakeupPart(wakeupFrame, time, WakeupPart.AddressType.BROADCAST, WakeupPart.TransmissionType.CONTINUOUS)), 0, 0);
    }

    private static WakeupScheme createScheme(ArrayList<WakeupPart> parts, int flashDuration, int flashDelay) {
        return new WakeupScheme(parts, flashDuration, flashDelay);
    }

    /**
     * STRONG selects the strong frame; every other mode, including OFF, selects the weak one.
     */
    private static WakeupFrame getD1FlashFrame(FlashLedStatsJob.LedMode ledMode) {
        return ledMode == FlashLedStatsJob.LedMode.STRONG ? WakeupFrame.D1_FLASH_STRONG : WakeupFrame.D1_FLASH_WEAK;
    }

    private static WakeupFrame getDmFlashFrame(FlashLedStatsJob.LedMode ledMode) {
        return ledMode == FlashLedStatsJob.LedMode.STRONG ? WakeupFrame.DM_FLASH_STRONG : WakeupFrame.DM_FLASH_WEAK;
    }

    /**
     * An addressed single frame with time 0, so it adds nothing to the total wakeup time.
     */
    private static WakeupPart createFlashPart(FlashLedStatsJob.LedMode ledMode) {
        return new WakeupPart(getDmFlashFrame(ledMode), 0, WakeupPart.AddressType.ADDRESSED, WakeupPart.TransmissionType.SINGLE_FRAME);
    }

    private static WakeupPart createDmWakeupPart() {
        return new WakeupPart(WakeupFrame.DM_WAKEUP, 0, WakeupPart.AddressType.ADDRESSED, WakeupPart.TransmissionType.SINGLE_FRAME);
    }

    private static WakeupPart createDmPingPart(int time) {
        return new WakeupPart(WakeupFrame.DM_PING, time, WakeupPart.AddressType.BROADCAST, WakeupPart.TransmissionType.CONTINUOUS);
    }

    private static WakeupPart createD1PingPart(int time) {
        return new WakeupPart(WakeupFrame.D1_PING, time, WakeupPart.AddressType.BROADCAST, WakeupPart.TransmissionType.CONTINUOUS);
    }

    /**
     * Mirrors the scheme totals by the primary protocol type: DM and SEGMENT are covered, and any
     * other type returns 0. Example: DM without dual protocol, FLASH_OFF with ack gives 2100 +
     * 2000 = 4100.
     */
    public static int getWakeupTime(PLRequest plRequest, WakeupType wakeupType) {
        boolean ackOnFlash = PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getBoolean(SystemParameters.REQUIRE_ACK_ON_FLASH);
        switch (plRequest.getPrimaryProtocol().getProtocolType()) {
            case DM:
                final int wakeupTime = plRequest.hasFeature2(EslFeature.DUAL_PROTOCOL, plRequest.getBarcode()) ? 1100 : 2100;
                switch (wakeupType) {
                    case REGULAR:
                        return 4100;
                    case FLASH_AFTER_WAKEUP:
                        return ackOnFlash ? 4100 : 2100;
                    case FLASH_DURING_WAKEUP:
                    case FLASH_OFF:
                        return wakeupTime + (ackOnFlash ? 2000 : 0);
                }
                break;
            case SEGMENT:
                switch (wakeupType) {
                    case REGULAR:
                        return 3100;
                    case FLASH_DURING_WAKEUP:
                    case FLASH_AFTER_WAKEUP:
                    case FLASH_OFF:
                        return ackOnFlash ? 3100 : 1100;
                }
                break;
            default:
                return 0;
        }

        return 0;
    }

    public static Frame getStopPingFrame() {
        return STOP_PING_FRAME;
    }

    /**
     * Selects the branch in both getWakeupScheme and getWakeupTime. FLASH_DURING_WAKEUP is the
     * only value that fills flashOnWakeupBarcodes.
     */
    public enum WakeupType {
        REGULAR,
        FLASH_DURING_WAKEUP,
        FLASH_AFTER_WAKEUP,
        FLASH_OFF
    }
}
