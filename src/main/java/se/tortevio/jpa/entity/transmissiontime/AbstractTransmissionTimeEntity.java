package se.tortevio.jpa.entity.transmissiontime;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JPA superclass that keeps the TRANSMISSION_TIME column that is common for several database tables
 */
@MappedSuperclass
@Data
@AllArgsConstructor
@NoArgsConstructor
public abstract class AbstractTransmissionTimeEntity {

    /**
     * Only the no-args constructor gets this default. The all-args constructor can set null.
     */
    @Column(name = "TRANSMISSION_TIME")
    private Long transmissionTime = 0L;

    public void increaseTransmissionTime(Long increment) {
    	// Unboxing makes a null increment or null stored time throw NullPointerException.
    	this.transmissionTime += increment;
    }
}
