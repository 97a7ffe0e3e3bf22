/*
 * Builds per-day counts of ItemUpdate entry histories for today and the six days before it. Each
 * day's range runs from local midnight to the next midnight and is tested against the parent
 * command's processing-done time. Results come newest first as date-count pairs.
 */
package se.tortevio.jpa.repositories;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;

public class BackOfficeCommandHistoryRepositoryImpl implements BackOfficeCommandHistoryRepositoryCustom {

    private EntityManager entityManager;

    @PersistenceContext
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<SimpleEntry<Date,Long>> getBackOfficeItemCommandStatistics() {
        // Sized for the seven days filled below.
        List<SimpleEntry<Date,Long>> ret = new ArrayList<>(7);
        // Clears the time fields so start is midnight today in the default time zone.
        Calendar start=Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Seven passes, from today back six days. For example, run on a Wednesday, the first pair
        // is that Wednesday and the last is the previous Thursday.
        for (int i=0; i<7; i++) {
            // A fresh calendar copy, so moving end does not move start.
            Calendar end = Calendar.getInstance();
            end.setTime(start.getTime());
            end.add(Calendar.DATE, 1);   
            Query query = entityManager.createQuery("select count(e) from BackOfficeCommandEntryHistory e where "
                    + "e.backOfficeCommandHistory.backOfficeProcessingDone>=:from and "
                    + "e.backOfficeCommandHistory.backOfficeProcessingDone<:to "
                    + "and e.type like '%ItemUpdate'");
            // DATE binding sends only the date part, matching the midnight bounds.
            query.setParameter("to", end, TemporalType.DATE);
            query.setParameter("from", start, TemporalType.DATE);
            // count in JPQL returns Long; it is zero rather than null for an empty day.
            Long count = (Long) query.getSingleResult();
            // getTime takes a new Date now, so stepping start back does not change entries already
            // added.
            ret.add(new SimpleEntry<Date, Long>(start.getTime(), count));
            start.add(Calendar.DATE, -1);
        }
        return ret;
    }

}
