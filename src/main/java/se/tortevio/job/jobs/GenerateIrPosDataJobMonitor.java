/*
 * Tracks the outcome of a positioning run and, when the run finishes, starts the position download
 * from the cloud. transmissionResult records each successful transmission response per ESL.
 * allDone then checks those records against the base monitor's fullSweepInfo and requests a redo
 * full sweep for ESLs whose flag is false and that got no successful response. Finally, it calls
 * downloadAndUpdateIrPositions with the run id, sweep type and start time.
 */
package se.tortevio.job.jobs;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.job.scheduler.IrPosJobMonitor;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.util.AsyncJobDoneNotifier;

public class GenerateIrPosDataJobMonitor extends IrPosJobMonitor {
  private static final Logger log = LogManager.getLogger(GenerateIrPosDataJobMonitor.class);
  private UUID jobId;
  private IrCloudPositionService irCloudPositionService;
  private long jobStartedTimestamp;
  private IrpsRequestType irpsRequestType;
  /**
   * Successful responses keyed by ESL; a multimap, so one ESL can hold several responses.
   */
  private final Multimap<ValidESLBarcode, ResponseInfoList> ackSubcells;

  public GenerateIrPosDataJobMonitor(
      AsyncJobDoneNotifier asyncJobDoneNotifier,
      UUID jobuuid,
      IrCloudPositionService irCloudPositionService,
      long jobStartedTimestamp,
      IrpsRequestType irpsRequestType) {
    super(asyncJobDoneNotifier);
    ackSubcells=ArrayListMultimap.create();
    this.jobId = jobuuid;
    this.irCloudPositionService = irCloudPositionService;
    this.jobStartedTimestamp = jobStartedTimestamp;
    this.irpsRequestType = irpsRequestType;
  }

  /**
   * Example: fullSweepInfo maps A and C to false and B to true, and only C recorded a success.
   * Then only A goes to the POSITIONING_SWEEP_SERVER_REDO sweep.
   */
  @Override
  public void allDone() {
    Collection<ValidESLBarcode> barcodes=new ArrayList<>();
    this.fullSweepInfo.entrySet().forEach(c -> {
      Collection<ResponseInfoList> values = this.ackSubcells.get(c.getKey());
      if(c.getValue()==false&&values.isEmpty()){
        barcodes.add(c.getKey());
      }
    });
    if(!barcodes.isEmpty()){
      log.debug("A45124 : During a IrPos scheduled job {} ESLs had no ACKs and are sent for a full sweep immediately.",barcodes.size());
      this.irCloudPositionService.regenerateFullAckSweep(barcodes, IrpsRequestType.POSITIONING_SWEEP_SERVER_REDO);
    }
    // The download runs whether or not a redo sweep was requested, and it is handed the job's done
    // notifier.
    irCloudPositionService
        .downloadAndUpdateIrPositions(
            this.jobId,
            this.irpsRequestType,
            this.fullSweepInfo,
            new ArrayList<>(),
            new ArrayList<>(),
            this.jobStartedTimestamp,
            asyncJobDoneNotifier);
  }

  @Override
  public void transmissionResult(
      ValidESLBarcode esl, ResponseInfoList responseInfo, boolean status) {
    // Failed transmissions are not recorded, so an ESL with only failures counts as having no ACKs
    // in allDone.
    if (status) {
      this.ackSubcells.put(esl,responseInfo);
    }
  }
}
