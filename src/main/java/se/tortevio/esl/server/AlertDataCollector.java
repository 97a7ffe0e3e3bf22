/*
 * Periodically turns label status counters into server alerts. createAndRegisterWithScheduler must
 * be called once to put the job on the default Quartz scheduler. After that, each execute run
 * reads counts from the status service and raises or clears a FailESL alert. It then posts an
 * ESLRoamingLevel alert whose severity is picked from the share of roaming labels. Both alerts go
 * to the alert service, which keeps the active set in memory.
 */
package se.tortevio.esl.server;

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
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

public class AlertDataCollector implements Job {


	private static final Logger log = LogManager.getLogger(AlertDataCollector.class) ;

	/**
	 * Registers the job and trigger under fixed identities, so a second call on the same scheduler
	 * fails with SchedulerException. That failure is logged and rethrown as
	 * InitializationException.
	 */
	public static void createAndRegisterWithScheduler( SchedulerStore schedulerStore ) throws InitializationException {
		int intervalSeconds = 3;
		int delaySeconds = 60;

		// define the job
		JobDetail jobDetail = JobBuilder.newJob( AlertDataCollector.class)
				.withIdentity( "AlertDataCollectorJob")
				.build();

		// Trigger the job after the start delay, and then every 3 seconds
		Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity( "AlertDataCollectorTrigger")
				.startAt( DateBuilder.futureDate( delaySeconds, DateBuilder.IntervalUnit.SECOND ) )
				.withSchedule( SimpleScheduleBuilder.simpleSchedule()
						.withIntervalInSeconds( intervalSeconds )
						.repeatForever() )
				.build();

		// The first firing is 60 seconds after this call and the job then repeats every 3 seconds
		// with no end.
		Scheduler scheduler = schedulerStore.getScheduler( Schedulers.DEFAULT );

		try {
			scheduler.scheduleJob( jobDetail, trigger );
		} catch ( SchedulerException e ) {
			log.error( "L90173 : Unable to register AlertDataCollector with scheduler: " + e.getMessage() );
			throw new InitializationException( "Unable to register AlertDataCollector with scheduler: " + e.getMessage() );
		}
	}

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

		// Services are looked up from the application context holder on every run instead of being
		// held in fields.
		final ServerAlertServiceInternal serverAlertService = PricerApplicationContextHolder.getBean( ServerAlertServiceInternal.class );

		final ServerStatusServiceInternal statusService = PricerApplicationContextHolder.getBean( ServerStatusServiceInternal.class );

		Long roaming = ( Long ) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_ROAMING);
		Long ready = ( Long ) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_OK);
		Long blank = ( Long ) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_WFU);
		Long irKeys = ( Long ) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.NUM_IR_KEYS);
		Long failedEsls = ( Long ) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_FAIL);

		// Sum of the state counters minus the IR key count, e.g. 90 ready + 5 blank + 3 roaming +
		// 2 failed - 0 keys = 100.
		long totalESLs = ready + blank + roaming + failedEsls - irKeys ;

		ServerAlert serverAlert = new ServerAlert( AlertSeverity.ERROR,
				AlertName.FailESL,
				true,
				"alert.message.fail.esl" );

		// With an ERROR severity, addOrRemoveAlert only adds when no equal alert is already
		// active, so repeated runs do not pile up duplicates.
		if ( failedEsls != 0 ) {
			serverAlertService.addOrRemoveAlert( serverAlert );
		} else {
			serverAlertService.removeAlert( serverAlert );
		}

		// Starts at OK, and addOrRemoveAlert treats OK as a request to clear any active roaming
		// alert.
		serverAlert = new ServerAlert( AlertSeverity.OK ,
				AlertName.ESLRoamingLevel,
				true,
				"alert.message.roaming.level" );

		if ( roaming != 0 ) {
			// Over 5% gives ERROR and over 2% gives WARNING, e.g. 3 / 100 = 0.03 gives WARNING.
			// Anything at or below 2% stays OK, which clears the alert.
			float roamingRatio = (float) roaming / totalESLs;
			if ( roamingRatio > 0.05 ) {
				serverAlert.setSeverity( AlertSeverity.ERROR );
			}
			else if ( roamingRatio > 0.02 ) {
				serverAlert.setSeverity( AlertSeverity.WARNING );
			}
		}

		serverAlertService.addOrRemoveAlert( serverAlert ) ;



	}
}
