/*
 * Saves and reads one store information record through the repository, and decides whether the
 * current local time falls inside today's business hours, with the opening and closing times
 * shifted by offsets. When business hours are missing or empty, a server alert is raised, and its
 * id is kept in noBusinessHoursAlertId. That alert is removed by the next check that finds hours,
 * or by any save. isWithinBusinessHours and verifyBusinessHoursCreated both call
 * getStoreInformation and then isBusinessHoursConfigured, so each call reads the repository again.
 * The alert id is changed only inside the two synchronized methods, which run under the instance
 * lock.
 */
package se.tortevio.storeinformation;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.entity.storeinformation.StoreBusinessHours;
import se.tortevio.jpa.entity.storeinformation.StoreInformation;
import se.tortevio.jpa.repositories.StoreInformationRepository;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service
public class StoreInformationServiceImpl implements StoreInformationServiceInternal
{

    private static final Logger log = LogManager.getLogger(StoreInformationServiceImpl.class);

    private final StoreInformationRepository storeInformationRepository;
    private final ServerAlertServiceInternal serverAlertService;

    /**
     * Id of the "no business hours" alert that is currently raised, or null when none is raised;
     * it stops a second alert from being added while one is active.
     */
    private Long noBusinessHoursAlertId;

    @Autowired
    public StoreInformationServiceImpl(StoreInformationRepository storeInformationRepository, ServerAlertServiceInternal serverAlertService)
    {
        this.storeInformationRepository = storeInformationRepository;
        this.serverAlertService = serverAlertService;
    }

    @Override
    public synchronized StoreInformation saveStoreInformation(final StoreInformation storeInformation)
    {
        StoreInformation saved = storeInformationRepository.save(storeInformation);
        if (saved != null)
        {
            log.debug("L44371 : Saved store information");
        }
        else
        {
            log.warn("L44372 : Could not save store information");
        }
        // Swaps the entity's business-hours list for a new ArrayList holding the same entries, so
        // the object handed back holds a plain mutable list.
        saved.setBusinessHours(new ArrayList<>(saved.getBusinessHours()));

        // A save counts as resolving the missing-hours alert whatever the saved hours are; if the
        // list is still empty, the next isBusinessHoursConfigured call raises the alert again.
        if (noBusinessHoursAlertId != null)
        {
            serverAlertService.removeAlert(noBusinessHoursAlertId);
            noBusinessHoursAlertId = null;
        }

        return saved;
    }

    /**
     * If there are several storeConfiguration entities this will return the first one found and log an error.
     */
    @Override
    public StoreInformation getStoreInformation()
    {
        // Only the first entity the iterator yields is used; the second hasNext call is there just
        // to log that duplicates exist.
        Iterator<StoreInformation> iterator = storeInformationRepository.findAll().iterator();
        if (!iterator.hasNext())
        {
            log.debug("L44370 : No store information");
            // The placeholder with id -1 and no hours lets callers go on without null checks;
            // isBusinessHoursConfigured then treats it as unconfigured and raises the alert.
            StoreInformation storeInfo = new StoreInformation();
            storeInfo.setId(-1);
            storeInfo.setBusinessHours(Collections.EMPTY_LIST);
            return storeInfo;
        }

        StoreInformation info = iterator.next();
        if (iterator.hasNext())
            log.error("L44511 : It is not permitted to have more than one store configuration!");
        info.setBusinessHours(info.getBusinessHours());
        return info;
    }

    @Override
    public boolean isWithinBusinessHours(int startOffset, int endOffset)
    {
        StoreInformation storeInformation = getStoreInformation();
        if (!isBusinessHoursConfigured(storeInformation))
            return false;

        List<StoreBusinessHours> businessHours = storeInformation.getBusinessHours();
        // Maps the Calendar day-of-week number, in the default time zone, to a Day; if several
        // entries share that day, only the first one is used.
        StoreBusinessHours.Day day = StoreBusinessHours.getDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        StoreBusinessHours todayBusinessHours = businessHours.stream().filter(businessHour -> businessHour.getDay() == day).findFirst().orElse(null);

        if (todayBusinessHours == null)
        {
            log.warn("L44384 : Could not find store business hours for today");
            return false;
        }
        if (todayBusinessHours.getFromTime() != null && todayBusinessHours.getToTime() != null)
        {

            // Offsets are in seconds, and a negative offset moves the time earlier: fromTime 08:00
            // with startOffset -1800 gives 07:30.
            LocalTime openingTime = getOffsetTime(todayBusinessHours.getFromTime(), startOffset);
            LocalTime closingTime = getOffsetTime(todayBusinessHours.getToTime(), endOffset);

            // Both comparisons are strict, so the exact opening or closing second counts as
            // outside: with 08:00 to 20:00 and zero offsets, 20:00:00 gives false. A range whose
            // closing time is not after its opening time, such as 22:00 to 02:00, never matches.
            return openingTime.isBefore(LocalTime.now()) && closingTime.isAfter(LocalTime.now());

        }
        else if (todayBusinessHours.getFromTime() == null && todayBusinessHours.getToTime() != null)
        {
            log.warn("L45745 : Wrong business hours for today");
        }
        else if (todayBusinessHours.getFromTime() != null && todayBusinessHours.getToTime() == null)
        {
            log.warn("L45745 : Wrong business hours for today");
        }
        else if (todayBusinessHours.getFromTime() == null && todayBusinessHours.getToTime() == null)
        {
            log.debug("L45746 : The store is closed today");
        }
        return false;
    }

    @Override
    public boolean verifyBusinessHoursCreated()
    {
        StoreInformation storeInformation = getStoreInformation();
        return isBusinessHoursConfigured(storeInformation);
    }

    private synchronized boolean isBusinessHoursConfigured(StoreInformation storeInformation)
    {
        List<StoreBusinessHours> businessHours = storeInformation.getBusinessHours();
        // Any non-empty list counts as configured; the times inside the entries are not checked
        // here.
        if (businessHours != null && businessHours.size()>0)
        {
            if (noBusinessHoursAlertId != null)
            {
                serverAlertService.removeAlert(noBusinessHoursAlertId);
                noBusinessHoursAlertId = null;
            }
            return true;
        }
        else
        {
            // The alert is added only once; later unconfigured checks just log the warning below.
            if (noBusinessHoursAlertId == null)
            {
                noBusinessHoursAlertId = serverAlertService.addOnlyAlert(new ServerAlert(AlertSeverity.ERROR, AlertName.StoreConfiguration, false, new Date(), "alert.message.noStoreBusinessHours"));
            }
        }
        log.warn("L44389 : No registered store business hours");
        return false;
    }

    // Shifts the time by the offset, clamped to the start and end of the same day.
    private LocalTime getOffsetTime(LocalTime time, int offsetInSeconds) {
        // 86400 seconds in a day.
        int endOfDayInSeconds = 24*60*60;
        // For 23:30 (84600) plus 3600, the total is 88200, which is at least 86400, so the result
        // is 23:59:59; for 00:15 (900) minus 1800, the total is -900, so the result is 00:00. The
        // clamping keeps plusSeconds from wrapping past midnight.
        int totalSeconds = time.toSecondOfDay()+offsetInSeconds;
        if(totalSeconds < 0) {
            return LocalTime.of(0, 0, 0);
        }
        if(totalSeconds >= endOfDayInSeconds) {
            return LocalTime.of(23, 59, 59);
        }
        // Inside the day's range, plusSeconds gives the same time as totalSeconds.
        return time.plusSeconds(offsetInSeconds);
    }
}
