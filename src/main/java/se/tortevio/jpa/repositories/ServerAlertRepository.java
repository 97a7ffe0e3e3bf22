/*
 * Stores server alerts and finds those older than a given time.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.alert.ServerAlert;

@Repository
public interface ServerAlertRepository extends CrudRepository<ServerAlert, Long> {
    /**
     * Returns only alerts whose timeStamp is strictly earlier than the date.
     */
    Iterable<ServerAlert> findByTimeStampBefore(Date date);
}
