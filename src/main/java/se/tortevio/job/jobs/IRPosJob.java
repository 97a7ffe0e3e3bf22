/*
 * Base for infrared positioning jobs. It holds the cloud, infrastructure and alert services and
 * provides a configuration check for subclasses to call before queuing work. The cloud service is
 * open to subclasses, while the other two are used only by the check.
 */
package se.tortevio.job.jobs;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.job.SchedulableJob;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

public abstract class IRPosJob extends SchedulableJob {

  private static final Logger log = LogManager.getLogger(IRPosJob.class);
  protected final CloudApiServiceInternal cloudApiService;
  private final InfrastructureServiceInternal infraService;
  private final ServerAlertServiceInternal alertService;

  /**
   * Fails at the first transceiver, across all basestations, that has no position, logging a
   * warning and raising one WARNING infrastructure alert. Cloud registration is checked only after
   * every transceiver has a position; if registration is incomplete, it returns false without an
   * alert.
   */
  protected boolean isConfigurationValid(){
    for (Basestation bs : this.infraService.getBasestations()) {
      for (Transceiver trx :
          bs.getTransmissionEngine().getTransceivers()) {
        if (trx.getLocation().getPosition() == null) {
          log.warn("L45090 : Invalid configuration. No position found for transceiver {}", trx.getHardwareID());

          alertService.addOnlyAlert(new ServerAlert(
              AlertSeverity.WARNING,
              AlertName.Infrastructure,
              true,
              "alert.message.missingTrxPosition",
              new Object[]{}
          ));
          return false;
        }
      }
    }

    if(!this.cloudApiService.isCloudRegistrationCompleted()) {
      log.warn("L45091 : Invalid configuration. Cloud registration not complete.");
      return false;
    }

    return true;
  }

  /**
   * Names the constructor arguments in order, for tools that bind by property name.
   */
  @ConstructorProperties({"cloudApiService","infraService","alertService"})
  public IRPosJob(CloudApiServiceInternal cloudApiService,
      InfrastructureServiceInternal infraService,
      ServerAlertServiceInternal alertService) {
    this.cloudApiService = cloudApiService;
    this.infraService = infraService;
    this.alertService = alertService;
  }
}
