/*
 * Selects ESLs due for a firmware upgrade and enqueues broadcast upload requests for them.
 * getUpgradableBarcodes filters a sorted candidate list through shouldSkipUpgrade and files the
 * rest into multimaps: by target firmware version for V10, or by device type id for V9 and V8,
 * which only fill when the unknown-hardware parameter is on. It then resets access codes if
 * security is enabled, updates the selection and schedules uploads. Each enqueued request stays in
 * pendingRequests until removeRequest, which hasPendingRequests reports on.
 */
package se.tortevio.pricerlabel;

import com.google.common.collect.Lists;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.basesupport.pojo.globalenum.HardwareState;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.security.EslSecurityServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.EslFirmwareVersion;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.plframetransmission.SingleTrxGroup;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.dm.DMPLDBManager.BarcodeAndHomeTrxList;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUploadFirmware;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

/**
 * Upgrade firmware of ESLs on demand, enqueueing firmware upload requests for up to a given number
 * of ESL barcodes eligible for firmware upgrade.
 * ESLs with firmware version less than 0x0900 are skipped.
 */
@Service
public class EslFirmwareUpgradeServiceImpl implements EslFirmwareUpgradeService {

    private static final Logger logger = LogManager.getLogger(EslFirmwareUpgradeServiceImpl.class);

	/**
	 * A stored firmware version below this makes shouldSkipUpgrade reject the barcode.
	 */
	private static final int FIRMWARE_VERSION_LIMIT = 0x900;

	/**
	 * Versions at or above this take the V10 branch of getUpgradableBarcodes.
	 */
	private static final int FIRMWARE_UPGRADE_THRESHOLD = 0x900;

	private final DMPLDBManager dmplDBManager;

	private final PricerLabelPersistentPropertiesService persistentPropertiesService;

	private final PLRequestQueue requestQueue;

	private final DeviceCapabilityReaderInternal deviceCapabilityReader;

	private final SystemParameterInternal systemParameters;

	private final PricerLabelServiceInternal pricerLabelService;

	private final EslSecurityServiceInternal securityService;

	/**
	 * Requests enqueued by the two schedule methods that removeRequest has not yet removed; kept
	 * across calls of this service.
	 */
	private final Collection<PLRequest> pendingRequests = new HashSet<>();

	@Override
	public Collection<ValidESLBarcode> getUpgradableBarcodes(final int batchSize) {
		// Candidates arrive ordered by device type, then home transceiver group, so the batch cut
		// below keeps such neighbours together.
		final List<ValidESLBarcode> upgradableBarcodesForfirstOrderConfigChange = getBarcodesForUpgrade();

		final MultiValueMap<Integer, ValidESLBarcode> toUpgradeTypeV9 = new LinkedMultiValueMap<>();
		final MultiValueMap<Integer, ValidESLBarcode> toUpgradeTypeV8 = new LinkedMultiValueMap<>();
		final MultiValueMap<EslFirmwareVersion, ValidESLBarcode> toUpgradeTypeV10 = new LinkedMultiValueMap<>();
		// Counts selections, not barcodes, and is checked only before each barcode. With batchSize
		// 2 and a count of 1, a barcode matching two firmware versions raises it to 3. Since each
		// selected barcode adds at least one, no more than batchSize barcodes are selected, and
		// zero or less selects none.
		final AtomicInteger barcodesCount = new AtomicInteger();
		// Read once per call; when off, barcodes with unknown hardware state are left out and the
		// V9 and V8 maps stay empty.
		final boolean firstOrderFWUpgradeOnUnknownHardware = systemParameters.getBoolean(SystemParameters.FW_UPGRADE_ON_UNKNOWN_HW_REV);
		for (final ValidESLBarcode barcode : upgradableBarcodesForfirstOrderConfigChange) {
			if (barcodesCount.get() >= batchSize)
				break;

			final DeviceCapabilities deviceCapabilities = deviceCapabilityReader.getDeviceCapabilities(barcode);
			final Map<EslFirmwareVersion, byte[]> firmwares = deviceCapabilities.getFirmwares();
            final int version = persistentPropertiesService.getFirmwareVersion(barcode);
            if (shouldSkipUpgrade(barcode, firmwares, version)) {
                continue;
            }

			if (version >= FIRMWARE_UPGRADE_THRESHOLD) { //V10
				// With unknown hardware state no revision match is tried; the barcode goes to the
				// V9 map by device type, and scheduleFirmwareUploadsByType later sends it every
				// image of that type.
				if (persistentPropertiesService.getHardwareState(barcode) == HardwareState.UNKNOWN) {
					if (firstOrderFWUpgradeOnUnknownHardware) {
						barcodesCount.incrementAndGet();
						toUpgradeTypeV9.add(barcode.getPLTypeId(), barcode);
					}
                } else {
					final Set<EslFirmwareVersion> eslFirmwareVersions = firmwares.keySet();
					for ( final EslFirmwareVersion firmwareVersion: eslFirmwareVersions ) {
						// An image qualifies only for the same hardware revision and a strictly
						// higher version. With stored version 0x950 on revision 3, images (3,
						// 0x960) and (2, 0x970) yield only the first. A barcode matching several
						// images is filed under each.
						if (firmwareVersion.getHardwareRevision() == persistentPropertiesService.getHardwareRevision(barcode)
								&& firmwareVersion.getFirmwareVersion() > version) {
							barcodesCount.incrementAndGet();
							toUpgradeTypeV10.add(firmwareVersion, barcode);
						}
					}
				}
			} else { //V.8
				if (firstOrderFWUpgradeOnUnknownHardware) {
					barcodesCount.incrementAndGet();
					toUpgradeTypeV8.add(barcode.getPLTypeId(), barcode);
				}
			}
		}

		// A set, so a barcode filed under several versions appears once, in no set order.
		final Set<ValidESLBarcode> result = new HashSet<>();
		result.addAll(toUpgradeTypeV10.values().stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toSet()));

		if (firstOrderFWUpgradeOnUnknownHardware) {
			result.addAll(toUpgradeTypeV9.values().stream()
					.flatMap(Collection::stream)
					.collect(Collectors.toSet()));
			result.addAll(toUpgradeTypeV8.values().stream()
					.flatMap(Collection::stream)
					.collect(Collectors.toSet()));
		}

		// Access codes are reset and barcodes updated for the whole selection before any upload
		// request is enqueued below.
		if (systemParameters.getInt(SystemParameters.ESL_SECURITY_LEVEL) > 0)
			securityService.resetAccessCode(result, TransmissionPriority.FirmwareUpgrade);

		pricerLabelService.updateBarcodes(result);

		scheduleFirmwareUploads(toUpgradeTypeV10);
		if (firstOrderFWUpgradeOnUnknownHardware) {
			scheduleFirmwareUploadsByType(toUpgradeTypeV9, PLRequestTypeDataUploadFirmware.FirmwareUpgradeProtocol.V9);
			scheduleFirmwareUploadsByType(toUpgradeTypeV8, PLRequestTypeDataUploadFirmware.FirmwareUpgradeProtocol.V8);
		}

		return result;
	}

	protected List<ValidESLBarcode> getBarcodesForUpgrade() {
		// Device types whose default driver reports feature D2 are collected as type-number
		// strings for the home-transceiver query.
		final List<String> upgradableDevices = deviceCapabilityReader.getAllDeviceCapabilities().stream()
				.map(DeviceCapabilities::getDefaultDriver)
				.filter(d -> d.hasFeature(EslFeature.D2, null))
				.map(d -> Integer.toString(d.getType()))
				.collect(Collectors.toList());

        final List<BarcodeAndHomeTrxList> results = dmplDBManager.getHomeTrxLists(upgradableDevices);

		// addAll and the sort that follows change the list returned by getHomeTrxLists in place;
		// the second sort key needs SingleTrxGroup to be Comparable.
		results.addAll(getLegacyBarcodes());
		// order by device type, then by home transceiver group
		results.sort(Comparator.comparing((BarcodeAndHomeTrxList data) -> data.getBarcode().getPLTypeId()).
                thenComparing(data -> TrxGroup.parseLatestSingle(data.getHomeTrxList())));
		return results.stream().map(BarcodeAndHomeTrxList::getBarcode).collect(Collectors.toList());
	}

	private List<BarcodeAndHomeTrxList> getLegacyBarcodes() {
		// Device type 1314 is added by its type number alone, and its barcodes stay only if their
		// stored firmware version is at least 0x1000.
		final List<String> devices = Arrays.asList("1314");
        List<BarcodeAndHomeTrxList> allElegHomeTrxList = dmplDBManager.getHomeTrxLists(devices);
        allElegHomeTrxList.removeIf(d -> persistentPropertiesService.getFirmwareVersion(d.getBarcode()) < 0x1000);
        return allElegHomeTrxList;
	}

	private boolean shouldSkipUpgrade(final ValidESLBarcode barcode, final Map<EslFirmwareVersion, byte[]> firmwares, final int version) {
		// Checks run cheapest first, so the ESL lookup happens only for barcodes that have
		// firmware images and a known firmware state.
		if (firmwares.isEmpty()) // no firmwares, skip upgrade
			return true;
        if(persistentPropertiesService.getFirmwareState(barcode) == FirmwareState.UNKNOWN) {
			return true;
		}
		try {
			final ESLState eslState = pricerLabelService.getESL(new ESLBarcode(barcode.getBarcode())).getState();
			// Only ESLs in state OK or WAITING_FOR_UPDATE continue; a barcode that cannot be
			// parsed or has an unknown device type is logged and skipped.
			if (eslState != ESLState.OK && eslState != ESLState.WAITING_FOR_UPDATE)
				return true;
		} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
			logger.error("L46181 : {} Error when checking ESL state.", e);
			return true;
		}
		if (version < FIRMWARE_VERSION_LIMIT) {
			return true;
		}
		return false;
	}

	private void scheduleFirmwareUploads(final MultiValueMap<EslFirmwareVersion, ValidESLBarcode> eslsByVersion) {
		// For each target version, barcodes are grouped by the latest single transceiver group of
		// their home list, then by basestation. Each basestation's groups are cut into chunks of
		// INFRA_MAX_NO_TRX, one request per chunk. For example, a limit of 4 with ten groups gives
		// chunks of 4, 4 and 2, so three requests.
		eslsByVersion.forEach((version, barcodes) -> {
			// group labels according to single trx they belong to
			final Map<SingleTrxGroup, List<ValidESLBarcode>> barcodesBySingleTrx = barcodes.stream()
					.collect(Collectors.groupingBy(barcode -> TrxGroup.parseLatestSingle(dmplDBManager.getHomeTrxList(barcode))));

			// split each basestation group to list of labels that can fit in the same trx group (transmission limit)
			barcodesBySingleTrx.entrySet().stream()
					.collect(Collectors.groupingBy(e -> e.getKey().getBasestation()))
					.values().forEach(barcodesForBasestation -> {

				// Lists.partition throws IllegalArgumentException for a size of zero or less, so
				// INFRA_MAX_NO_TRX must be positive.
				Lists.partition(barcodesForBasestation, systemParameters.getInt(SystemParameters.INFRA_MAX_NO_TRX)).forEach(subList -> {
					final List<ValidESLBarcode> barcodesInTrxCapacity = subList.stream()
							.flatMap(e -> e.getValue().stream())
							.collect(Collectors.toList());

					final Set<TransceiverAddress> trxAddresses = subList.stream()
							.flatMap(e -> e.getKey().getTransceiverAddresses().stream())
							.collect(Collectors.toSet());

					final TrxGroup trxGroup = new TrxGroup(subList.get(0).getKey().getBasestation(), trxAddresses);
					final PLRequest plRequest = new PLRequest(PLRequestType.UPLOAD_FIRMWARE_BROADCAST, TransmissionPriority.FirmwareUpgrade, EslDisplayType.DM);

					// The image bytes come from the first barcode's capabilities, so every barcode
					// in the chunk is sent that image; this path always uses protocol V9.
					final Map<EslFirmwareVersion, byte[]> firmwares = deviceCapabilityReader.getDeviceCapabilities(barcodesInTrxCapacity.get(0)).getFirmwares();
					plRequest.addCommandData(new PLRequestTypeDataUploadFirmware(barcodesInTrxCapacity, version, firmwares.get(version), trxGroup, PLRequestTypeDataUploadFirmware.FirmwareUpgradeProtocol.V9));
					plRequest.setCancelled(false);
					// The request enters pendingRequests before it is enqueued, so
					// hasPendingRequests already reports it once it can be taken from the queue.
					pendingRequests.add(plRequest);
					requestQueue.enqueue(plRequest);
				});
			});
		});
	}

	private void scheduleFirmwareUploadsByType(final MultiValueMap<Integer, ValidESLBarcode> barcodesByType,
											   final PLRequestTypeDataUploadFirmware.FirmwareUpgradeProtocol firmwareUpgradeV9) {

		// Same grouping as scheduleFirmwareUploads, but images are looked up by device type, and
		// each chunk gets one request per image. A type with three images over two chunks yields
		// six requests. The protocol argument is V9 or V8, as passed by getUpgradableBarcodes.
		barcodesByType.forEach((deviceType, barcodes) -> {
			// group labels according to single trx they belong to
			final Map<SingleTrxGroup, List<ValidESLBarcode>> barcodesBySingleTrx = barcodes.stream()
					.collect(Collectors.groupingBy(barcode -> TrxGroup.parseLatestSingle(dmplDBManager.getHomeTrxList(barcode))));

			// split each basestation group to list of labels that can fit in the same trx group (transmission limit)
			barcodesBySingleTrx.entrySet().stream()
					.collect(Collectors.groupingBy(e -> e.getKey().getBasestation()))
					.values().forEach(barcodesForBasestation -> {

				Lists.partition(barcodesForBasestation, systemParameters.getInt(SystemParameters.INFRA_MAX_NO_TRX)).forEach(subList -> {
					final List<ValidESLBarcode> barcodesInTrxCapacity = subList.stream()
							.flatMap(e -> e.getValue().stream())
							.collect(Collectors.toList());

					final Set<TransceiverAddress> trxAddresses = subList.stream()
							.flatMap(e -> e.getKey().getTransceiverAddresses().stream())
							.collect(Collectors.toSet());

					final TrxGroup trxGroup = new TrxGroup(subList.get(0).getKey().getBasestation(), trxAddresses);

					final Map<EslFirmwareVersion, byte[]> firmwares = deviceCapabilityReader.getDeviceCapabilities(deviceType).getFirmwares();
					firmwares.forEach((version, firmware) -> {
						final PLRequest plRequest = new PLRequest(PLRequestType.UPLOAD_FIRMWARE_BROADCAST, TransmissionPriority.FirmwareUpgrade, EslDisplayType.DM);
						plRequest.addCommandData(new PLRequestTypeDataUploadFirmware(barcodesInTrxCapacity, version, firmware, trxGroup, firmwareUpgradeV9));
						plRequest.setCancelled(false);
						pendingRequests.add(plRequest);
						requestQueue.enqueue(plRequest);
					});
				});
			});
		});
	}

	/**
	 * Removes PLRequest from the pending requests list
	 * @param plRequest - PLRequest to remove
	 */
	@Override
	public void removeRequest(final PLRequest plRequest) {
		// Matches by PLRequest equality; removing a request that is not pending does nothing.
		pendingRequests.remove(plRequest);
	}

	@Override
	public boolean hasPendingRequests() {
		return !pendingRequests.isEmpty();
	}

	/**
	 * Names the constructor parameters for injection by bean name, in the same order as the
	 * parameter list.
	 */
	@ConstructorProperties({"dmplDBManager", "plppService", "plRequestQueue", "deviceCapabilityReader",
			"systemParameter", "pricerLabelService", "eslSecurityService"})
	public EslFirmwareUpgradeServiceImpl(final DMPLDBManager dmplDBManager, final PricerLabelPersistentPropertiesService plppService,
										 final PLRequestQueue plRequestQueue, final DeviceCapabilityReaderInternal deviceCapabilityReader,
										 final SystemParameterInternal systemParameter, final PricerLabelServiceInternal pricerLabelService,
										 final EslSecurityServiceInternal eslSecurityService) {
		this.dmplDBManager = dmplDBManager;
		this.persistentPropertiesService = plppService;
		this.requestQueue = plRequestQueue;
		this.deviceCapabilityReader = deviceCapabilityReader;
		this.systemParameters = systemParameter;
		this.pricerLabelService = pricerLabelService;
		this.securityService = eslSecurityService;
	}
}
