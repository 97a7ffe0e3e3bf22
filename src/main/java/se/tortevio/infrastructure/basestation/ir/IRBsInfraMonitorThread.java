/*
 * A periodic Quartz job that checks the status of every ready basestation. scheduleMonitor
 * registers the job on the default scheduler. The first run is five minutes later, and runs then
 * repeat forever at an interval in minutes taken from the infra test frequency system parameter.
 * On each firing Quartz creates the job and calls execute. execute queues a status command chain
 * on each basestation whose state is ready and switches that basestation's state listener to
 * APPLICATION when the send returns true.
 */
package se.tortevio.infrastructure.basestation.ir;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.basestation.ir.commands.BSStatusCommandChain;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;

public class IRBsInfraMonitorThread implements Job {
	private static final Logger logger = LogManager.getLogger(IRBsInfraMonitorThread.class);

	public static void scheduleMonitor(SchedulerStore schedulers) throws InitializationException {
		SystemParameterInternal systemParams = PricerApplicationContextHolder
				.getBean(SystemParameterInternal.class);
		// Read once at scheduling time; later changes to the parameter do not alter a trigger that
		// is already registered.
		int period = systemParams.getInt(SystemParameters.INFRA_TEST_FREQUENCY);
		int startIn = 5;

		// The job and trigger names are fixed, so a second registration on the same scheduler
		// raises a SchedulerException, which is rethrown as an InitializationException.
		JobDetail monitorJob = JobBuilder.newJob(IRBsInfraMonitorThread.class)
				.withIdentity("IRBsInfraMonitorThreadJob")
				.build();

		Trigger commandTrigger = TriggerBuilder.newTrigger()
				.withIdentity("IRBsInfraMonitorThreadTrigger")
				.startAt(DateBuilder.futureDate(startIn, DateBuilder.IntervalUnit.MINUTE))
				.withSchedule(SimpleScheduleBuilder.simpleSchedule()
						.withIntervalInMinutes(period)
						.repeatForever())
				.build();

		Scheduler scheduler = schedulers.getScheduler(Schedulers.DEFAULT);
		try {
			scheduler.scheduleJob(monitorJob, commandTrigger);
		} catch (SchedulerException e) {
			logger.error("L90084 : Unable to register IRBsInfraMonitorThread with scheduler: " + e.getMessage());
			throw new InitializationException(
					"Unable to register IRBsInfraMonitorThread with scheduler: " + e.getMessage());
		}
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The basestation list is fetched again on every firing, so basestations added after
		// scheduling are included.
		for (Basestation basestation : PricerApplicationContextHolder
				.getBean(InfrastructureServiceInternal.class).getBasestations()) {
			// Basestations whose state reports isNotReady get no command.
			if (!basestation.getState().isNotReady()) {
				if (basestation.getIRTransmissionEngine().sendInfraCommand(new BSStatusCommandChain(basestation,
						true))) {
					basestation.getStateListener().update(BasestationState.APPLICATION);
				}
			}
		}
	}
}
