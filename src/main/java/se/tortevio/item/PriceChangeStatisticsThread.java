/*
 * Gathers price change statistics in two independent ways. Construction puts an ESL history task
 * on a Timer, to run once a day at the hour and minute set as HH:MM in a system parameter. If that
 * value cannot be read or parsed, the error is logged and nothing is scheduled.
 * runPriceChangeStatisticsThread starts a background loop, but only when the statistic switch is
 * on. The loop wakes every configured number of hours and resets the pricer label service, but
 * only while no back-office export is running; otherwise it tries again a minute later.
 */
package se.tortevio.item;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

public class PriceChangeStatisticsThread implements Runnable
{
	private static final Logger log = LogManager.getLogger(PriceChangeStatisticsThread.class);
	long scanInterval;
	private final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;
	private final long MILLISECONDS_IN_HOUR = 60 * 60 * 1000;
	Timer timer = null;
	private final ServerStatusServiceInternal serverStatusService;

	/**
	 * taskingESLHistory runs before serverStatusService is assigned; it needs only system
	 * parameters, which it fetches from the context.
	 */
	public PriceChangeStatisticsThread()	{
		taskingESLHistory();
		this.serverStatusService =  PricerApplicationContextHolder.getBean(ServerStatusServiceInternal.class);
	}

	/**
	 * Starts a task that creates priceChange statistics for every day at a specified time
	 */
	protected void taskingESLHistory() {
		try	{
			ESLHistoryTask eslHistorytask = new ESLHistoryTask();

			String nextExecution = getSystemParameter().getString(SystemParameters.ESL_HISTORY_EXECUTION_TIME);
			StringTokenizer eslHistoryTokenizer = new StringTokenizer(nextExecution, ":");

			int hour = Integer.parseInt(eslHistoryTokenizer.nextToken());
			int minutes = Integer.parseInt(eslHistoryTokenizer.nextToken());

			Calendar time = new GregorianCalendar();
			time.set(Calendar.HOUR_OF_DAY,hour);
			time.set(Calendar.MINUTE, minutes);
			time.set(Calendar.SECOND, 0);
			Date executionTime = time.getTime();

			Date currentTime = new Date();
			long delay = 0;

			// Finds the wait until the next occurrence of the set time. For 02:30 at 14:00 the
			// time has passed today, so delay = 24 h − 11.5 h = 12.5 h. For 18:00 at 14:00, delay
			// = 4 h. The task then repeats every 24 hours.
			if (executionTime.getTime()< currentTime.getTime())	{
				delay = MILLISECONDS_IN_DAY - (currentTime.getTime() - executionTime.getTime());
				timer = new Timer();
				timer.scheduleAtFixedRate(eslHistorytask, delay ,MILLISECONDS_IN_DAY);
			}
			else {
				delay = executionTime.getTime()- currentTime.getTime();
				timer = new Timer();
				timer.scheduleAtFixedRate(eslHistorytask, delay ,MILLISECONDS_IN_DAY);
			}
		}
		catch (Exception ex) {
			// System will work, but this type of statistics will not be gathered
			log.debug("D18224 : Exception taskingESLHistory  ", ex);
		}
	}

	public void runPriceChangeStatisticsThread() {
		Thread thread = new Thread(this, "PriceChangeStatisticsThread");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.setName("PriceChangeStats");

		if (getSystemParameter().getBoolean(SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH)) {
			thread.start();
		}
	}

	/**
	 * Reference to the System Parameters.
	 */
	public SystemParameterInternal getSystemParameter()  {
		return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
	}

	@Override
	public void run() {
		PricerLabelServiceInternal pricerLabelService;
		SystemParameterInternal sysPar = getSystemParameter();
		
		// The interval is configured in hours and turned into milliseconds; for example, 6 gives
		// 21,600,000 ms.
		scanInterval = sysPar.getInt(SystemParameters.ESL_HISTORY_SCAN_INTERVAL)* MILLISECONDS_IN_HOUR;
		// The loop never exits; interruptions and other exceptions are logged, and the next pass
		// sleeps again for the current interval.
		while(true){
			try	{
				Thread.sleep(scanInterval);
    				if(isBackOfficeIdle())	{  // don't allow this thread to be start when new data is exported
    					// Re-read on each idle pass, so a changed interval takes effect after the
    					// next run.
    					scanInterval = sysPar.getInt(SystemParameters.ESL_HISTORY_SCAN_INTERVAL)* MILLISECONDS_IN_HOUR;
    					pricerLabelService = PricerApplicationContextHolder.getBean(PricerLabelServiceInternal.class);
    					pricerLabelService.reset();
    				}
    				else {
    					// While back-office work is in progress, checks again after one minute
    					// instead of a full interval.
    					scanInterval = 60000;
    				}
			}
			catch(InterruptedException ex)	{
				log.debug("D18226 : Sleep interrupted  ", ex);
			}
			catch (Exception ex)	{
				log.error("E18232 : Exception in  Price Change Statistics  ", ex);
			}
		}
	}

    private boolean isBackOfficeIdle() {
        Boolean backOfficeInProgress = (Boolean) serverStatusService.getValue(ServerStatusSubsystem.BACKOFFICE,
                ServerStatusKey.BACKOFFICE_IN_PROGRESS);
        // A missing status value counts as idle.
        return backOfficeInProgress == null || !backOfficeInProgress;
    }
}
