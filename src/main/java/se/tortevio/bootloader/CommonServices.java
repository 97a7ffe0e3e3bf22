/*
 * Groups getters for sixteen internal service types behind one interface, so a caller can hold a
 * single reference and reach the label, poster, transmission, item, timeline, alert, checksum and
 * system-parameter services through it. The interface holds no state and needs no call order.
 * Which instances are returned, and whether repeated calls give the same one, depends on the
 * implementing class.
 */
package se.tortevio.bootloader;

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

public interface CommonServices {

  ESLConfigurationServiceInternal getConfigService();

  DeviceCapabilityReaderInternal getDevCap();

  PosterServiceInternal getPosterService();

  PosterConfigurationServiceInternal getPosterConfigurationService();

  ServerAlertServiceInternal getServerAlertService();

  ChecksumService getChecksumService();

  PricerLabelImageServiceInternal getImageService();

  /**
   * This is the same service type that AppConfig passes into ESLFieldGenerator.
   */
  FlashLedKeepAliveService getFlashLedKeepAliveService();

  TransmissionRequestServiceInternal getTransmissionRequestService();

  /**
   * ImageUtilsImpl reads the drop folder location from this same parameter service type.
   */
  SystemParameterInternal getSystemParameter();

  TrxGroupService getTrxGroupService();

  PricerLabelPersistentPropertiesService getPricerLabelPersistentPropertiesService();

  ItemServiceInternal getItemService();

  PricerLabelServiceInternal getPricerLabelService();

  PricerLabelTimelineService getPricerLabelTimelineService();

  TransmissionTimeCounterService getTransmissionTimeCounterService();
}
