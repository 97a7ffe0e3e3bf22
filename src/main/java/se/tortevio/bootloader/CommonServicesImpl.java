/*
 * Bundles sixteen service dependencies into a single Spring bean named CommonServices, so a class
 * that needs many of them can take one object instead of a long constructor. Spring builds it
 * through the only constructor, which stores each argument in a final field. Each getter then
 * returns that stored reference, with no lookup, copy or lazy creation. The object holds no other
 * state, so once it is constructed its contents never change and concurrent readers need no
 * locking.
 */
package se.tortevio.bootloader;

import java.beans.ConstructorProperties;

import org.springframework.stereotype.Service;

import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.TransmissionTimeCounterService;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.poster.PosterConfigurationServiceInternal;
import se.tortevio.poster.PosterServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.ChecksumService;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

/**
 * Consumers that resolve the bean by name must use the explicit name "CommonServices", and
 * renaming it breaks those lookups. The class is final, so no subclass can override a getter to
 * hand out a different instance.
 */
@Service("CommonServices")
public final class CommonServicesImpl implements CommonServices {
  
  /**
   * The fields are final and set only in the constructor, so under the Java memory model their
   * values are visible to every thread that obtains the constructed bean. No null check is made,
   * so a getter returns exactly what was passed in.
   */
  private final ESLConfigurationServiceInternal configService;
  private final DeviceCapabilityReaderInternal devCap;
  private final PosterServiceInternal posterService;
  private final PosterConfigurationServiceInternal posterConfigurationService;
  private final ServerAlertServiceInternal serverAlertService;
  private final ChecksumService checksumService;
  private final PricerLabelImageServiceInternal imageService;
  private final FlashLedKeepAliveService flashLedKeepAliveService;
  private final TransmissionRequestServiceInternal transmissionRequestService;
  private final SystemParameterInternal systemParameter;
  private final TrxGroupService trxGroupService;
  private final ItemServiceInternal itemService;
  private final PricerLabelPersistentPropertiesService pricerLabelPersistentPropertiesService;
  private final PricerLabelServiceInternal pricerLabelService;
  private final PricerLabelTimelineService pricerLabelTimelineService;
  private final TransmissionTimeCounterService transmissionTimeCounterService;

  
  public ESLConfigurationServiceInternal getConfigService() {
    return configService;
  }

  public DeviceCapabilityReaderInternal getDevCap() {
    return devCap;
  }

  public PosterServiceInternal getPosterService() {
    return posterService;
  }

  public PosterConfigurationServiceInternal getPosterConfigurationService() {
    return posterConfigurationService;
  }

  public ServerAlertServiceInternal getServerAlertService() {
    return serverAlertService;
  }

  public ChecksumService getChecksumService() {
    return checksumService;
  }

  public PricerLabelImageServiceInternal getImageService() {
    return imageService;
  }

  public FlashLedKeepAliveService getFlashLedKeepAliveService() {
    return flashLedKeepAliveService;
  }

  public TransmissionRequestServiceInternal getTransmissionRequestService() {
    return transmissionRequestService;
  }

  public SystemParameterInternal getSystemParameter() {
    return systemParameter;
  }

  public TrxGroupService getTrxGroupService() {
    return trxGroupService;
  }

  public ItemServiceInternal getItemService() {
    return itemService;
  }

  public PricerLabelPersistentPropertiesService getPricerLabelPersistentPropertiesService() {
    return pricerLabelPersistentPropertiesService;
  }

  public PricerLabelServiceInternal getPricerLabelService() {
    return pricerLabelService;
  }

  public PricerLabelTimelineService getPricerLabelTimelineService() {
    return pricerLabelTimelineService;
  }

  public TransmissionTimeCounterService getTransmissionTimeCounterService() {
    return transmissionTimeCounterService;
  }

  /**
   * The name array must list the parameters in the same order as the constructor signature, one
   * name per parameter (sixteen here). Adding, dropping or reordering a dependency means editing
   * the parameter list, this array, the field and its getter together; otherwise tools that pair
   * names with parameters will bind the wrong values.
   */
  @ConstructorProperties({"configService", "devCap", "posterService", "posterConfigurationService", "serverAlertService", "checksumService", "imageService", "flashLedKeepAliveService", "transmissionRequestService", "systemParameter", "trxGroupService", "itemService", "pricerLabelPersistentPropertiesService", "pricerLabelService", "pricerLabelTimelineService", "transmissionTimeCounterService"})
  public CommonServicesImpl(ESLConfigurationServiceInternal configService, DeviceCapabilityReaderInternal devCap, PosterServiceInternal posterService, PosterConfigurationServiceInternal posterConfigurationService, ServerAlertServiceInternal serverAlertService, ChecksumService checksumService, PricerLabelImageServiceInternal imageService, FlashLedKeepAliveService flashLedKeepAliveService, TransmissionRequestServiceInternal transmissionRequestService, SystemParameterInternal systemParameter, TrxGroupService trxGroupService, ItemServiceInternal itemService, PricerLabelPersistentPropertiesService pricerLabelPersistentPropertiesService, PricerLabelServiceInternal pricerLabelService, PricerLabelTimelineService pricerLabelTimelineService, TransmissionTimeCounterService transmissionTimeCounterService) {
    // The assignments have no order dependence, because none of them reads another field and no
    // field is used until construction completes.
    this.configService = configService;
    this.devCap = devCap;
    this.posterService = posterService;
    this.posterConfigurationService = posterConfigurationService;
    this.serverAlertService = serverAlertService;
    this.checksumService = checksumService;
    this.imageService = imageService;
    this.flashLedKeepAliveService = flashLedKeepAliveService;
    this.transmissionRequestService = transmissionRequestService;
    this.systemParameter = systemParameter;
    this.trxGroupService = trxGroupService;
    this.itemService = itemService;
    this.pricerLabelPersistentPropertiesService = pricerLabelPersistentPropertiesService;
    this.pricerLabelService = pricerLabelService;
    this.pricerLabelTimelineService = pricerLabelTimelineService;
    this.transmissionTimeCounterService = transmissionTimeCounterService;
  }

}
