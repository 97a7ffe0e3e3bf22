/*
 * Defines the persistent record of one store timeline event: its type, its free-form value and the
 * time it happened. Each instance maps to one row of the store_timeline_event table, and the
 * database generates the row's id on insert.
 */
package se.tortevio.esl.timeline.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.esl.timeline.model.StoreTimelineEventType;

@Entity
@Data
@Table(name = "store_timeline_event")
@NoArgsConstructor
public class StoreTimelineEventEntity {

    private static final Logger log = LogManager.getLogger(StoreTimelineEventEntity.class);

    @Id
	@GeneratedValue
	private Long id;
    
    private Date timestamp;
    
    /**
     * The enum is stored by constant name rather than by position, so reordering constants leaves
     * stored rows readable, but renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    private StoreTimelineEventType eventType;
    
    private String eventValue;

    /**
     * Leaves id null so that the generated value is assigned when the entity is persisted.
     */
    public StoreTimelineEventEntity(StoreTimelineEventType eventType, String eventValue, Date timestamp) {
        this.eventType = eventType;
        this.eventValue = eventValue;
        this.timestamp = timestamp;
    }

}
