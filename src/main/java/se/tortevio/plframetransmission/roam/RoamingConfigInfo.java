/*
 * Holds the roaming settings as a single eagerly created instance, filled by load from system
 * parameters looked up through the application context. Until load runs, every getter returns 0,
 * so load must come before anything that reads these values, such as building the roam triggers or
 * advancing a roam stage.
 */
package se.tortevio.plframetransmission.roam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;

public final class RoamingConfigInfo
{

    private static final Logger logger = LogManager.getLogger(RoamingConfigInfo.class);

    private int fastIntervalMinutes;
    private int normalIntervalHours;
    private int slowIntervalDays;

    private int fastSweeps;
    private int normalSweeps;

    private int slowStartHour;
    private int slowStartMinute;

    /**
     * Created when the class loads, but only populated when load is called.
     */
    private static final RoamingConfigInfo INSTANCE = new RoamingConfigInfo();

	public static RoamingConfigInfo getInstance()
    {
        return INSTANCE;
    }

    private RoamingConfigInfo()
    {

    }

	/**
	 * Reads three intervals and two sweep counts as integers, then splits the slow start string on
	 * ':' into hour and minute. For example, "03:30" gives hour 3 and minute 30.
	 */
	public void load() throws InitializationException
    {
        final SystemParameterInternal systemParameters = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
        fastIntervalMinutes = systemParameters.getInt(SystemParameters.FAST_ROAMING_INTERVAL_MINUTES);
        normalIntervalHours = systemParameters.getInt(SystemParameters.NORMAL_ROAMING_INTERVAL_HOURS);
        slowIntervalDays = systemParameters.getInt(SystemParameters.SLOW_ROAMING_INTERVAL_DAYS);
        fastSweeps = systemParameters.getInt(SystemParameters.FAST_ROAMING_SWEEPS);
        normalSweeps = systemParameters.getInt(SystemParameters.NORMAL_ROAMING_SWEEPS);

        String slowStartTime = systemParameters.getString(SystemParameters.SLOW_ROAMING_START_TIME);
        // A value with no colon or with more than one colon yields a part count other than 2 and
        // is rejected. A part that is not a number makes Integer.parseInt throw
        // NumberFormatException, which this method does not catch.
        String[] parsedTime = slowStartTime.split(":");
        if (parsedTime.length != 2)
        {
            throw new InitializationException("Roam config error. Please specify SLOW_ROAMING_START_TIME as HH:mm");
        }
        slowStartHour = Integer.parseInt(parsedTime[0]);
        slowStartMinute = Integer.parseInt(parsedTime[1]);

        logger.info("I26253 : <Roaming ConfigInfo> FAST_ROAMING_INTERVAL in minutes = "+fastIntervalMinutes);
        logger.info("I26255 : <Roaming ConfigInfo> NORMAL_ROAMING_INTERVAL in hours = "+ normalIntervalHours);
        logger.info("I26257 : <Roaming ConfigInfo> SLOW_ROAMING_INTERVAL in days = "+ slowIntervalDays);

        logger.info("I26254 : <Roaming ConfigInfo> FAST_ROAMING_SWEEPS = "+fastSweeps);
        logger.info("I26256 : <Roaming ConfigInfo> NORMAL_ROAMING_SWEEPS = "+normalSweeps);

        logger.info("L45072 : <Roaming ConfigInfo> SLOW_ROAMING_START_TIME = "+slowStartTime);

    }

    public int getFastIntervalMinutes()
    {
        return fastIntervalMinutes;
    }

    public int getNormalIntervalHours()
    {
        return normalIntervalHours;
    }

    public int getSlowIntervalDays()
    {
        return slowIntervalDays;
    }

    public int getFastSweeps()
    {
        return fastSweeps;
    }

    public int getNormalSweeps()
    {
        return normalSweeps;
    }

    public int getSlowStartHour()
    {
        return slowStartHour;
    }

    public int getSlowStartMinute()
    {
        return slowStartMinute;
    }
}
