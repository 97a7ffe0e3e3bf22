/*
 * Maps each schedulable job type to the SchedulableJob subclass that implements it; getJobClass
 * returns that class.
 */
package se.tortevio.job;

import se.tortevio.job.jobs.CheckFirmwareDM;
import se.tortevio.job.jobs.CreatePFI;
import se.tortevio.job.jobs.DisableTrx;
import se.tortevio.job.jobs.ESLFirmwareUpgrade;
import se.tortevio.job.jobs.FingerprintCalibrationJob;
import se.tortevio.job.jobs.GenerateArticleGroups;
import se.tortevio.job.jobs.GenerateIRPosData;
import se.tortevio.job.jobs.PurgeData;
import se.tortevio.job.jobs.RefreshDMScreen;
import se.tortevio.job.jobs.RefreshLinkedESLs;
import se.tortevio.job.jobs.ShowViewSmartTag;

public enum SchedulableJobType {
    /**
     * The first six constants give their classes fully qualified and the rest use imports, with
     * the same effect.
     */
    BackupData          (se.tortevio.job.jobs.BackupData.class),
    ShowView            (se.tortevio.job.jobs.ShowView.class),
    GenerateReport      (se.tortevio.job.jobs.GenerateReport.class),
    CheckESLBattery    (se.tortevio.job.jobs.CheckESLBattery.class),
    ESLAudit(se.tortevio.job.jobs.ESLAudit.class),
    ESLAuditClassic(se.tortevio.job.jobs.ESLAuditClassic.class),
    PurgeData(PurgeData.class),
    CreatePFI(CreatePFI.class),
    RefreshLinkedESLs(RefreshLinkedESLs.class),
    RefreshDMScreen(RefreshDMScreen.class),
    ShowViewSmartTag(ShowViewSmartTag.class),
    GenerateIRPosData(GenerateIRPosData.class),
    /**
     * The only constant whose name differs from the simple name of its class.
     */
    FingerprintCalibration(FingerprintCalibrationJob.class),
    GenerateArticleGroups(GenerateArticleGroups.class),
    DisableTrx(DisableTrx.class),
    CheckFirmwareDM(CheckFirmwareDM.class),
    ESLFirmwareUpgrade(ESLFirmwareUpgrade.class);

    /**
     * Fixed per constant at construction, and bounded to SchedulableJob subclasses so every type
     * maps to a class execute can run.
     */
    private final Class<? extends SchedulableJob> jobClass;

    SchedulableJobType(Class<? extends SchedulableJob> jobClass) {
        this.jobClass = jobClass;
    }

    public Class<? extends SchedulableJob> getJobClass() {
        return this.jobClass;
    }
}
