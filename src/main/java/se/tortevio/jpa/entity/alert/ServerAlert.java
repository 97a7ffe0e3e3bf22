/*
 * Persists an alert in server_alert with its severity and name stored as enum constant names, the
 * removable flag, a time stamp and an embedded message key with values. The three constructors
 * share one path. The two shorter ones stamp the current time and delegate to the full one, and
 * the last then sets the values on the description that constructor built. Since equality ignores
 * the time stamp, two alerts raised at different times with the same message and values compare
 * equal.
 */
package se.tortevio.jpa.entity.alert;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

/**
 * A server alert: a message key with its values, a name that groups alerts and a severity. Two
 * alerts are equal when name, removable flag and description are, whatever their id, time stamp
 * and severity, so an OK alert finds the active alert it clears.
 */
@Data
@EqualsAndHashCode(exclude = { "id", "timeStamp", "severity" })
@NoArgsConstructor
@Entity
@Table(name = "server_alert")
public class ServerAlert implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    // STRING rather than ordinal, so reordering AlertSeverity or AlertName constants leaves stored
    // rows meaning the same; renaming a constant does not.
    @Enumerated(EnumType.STRING)
    @Column(name = "SEVERITY")
    private AlertSeverity severity;

    @Enumerated(EnumType.STRING)
    @Column(name = "NAME")
    private AlertName name;

    // True when a user may remove the alert, false when the server clears it itself.
    @Column(name = "REMOVABLE")
    private boolean removable;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_STAMP")
    private Date timeStamp;

    // The description's MESSAGE_KEY and MESSAGE_VALUES columns live in server_alert itself, not in
    // a separate table.
    @Embedded
    private AlertDescription alertDescription;

    public ServerAlert(AlertSeverity severity, AlertName name, boolean removable, Date timeStamp, String messageKey) {
        this.severity = severity;
        this.name = name;
        this.removable = removable;
        this.timeStamp = timeStamp;
        // The values start as null; only the five-argument constructor sets them.
        this.alertDescription = new AlertDescription(messageKey, null);
    }

    public ServerAlert(AlertSeverity severity, AlertName name, boolean removable, String messageKey) {
        this(severity, name, removable, new Date(), messageKey);
    }

    public ServerAlert(AlertSeverity severity, AlertName name, boolean removable, String messageKey, Object[] values) {
        this(severity, name, removable, new Date(), messageKey);
        // Relies on the delegated constructor always creating alertDescription; the array is kept
        // as given, not copied.
        this.alertDescription.setValues(values);
    }

    /**
     * The message resource key of the alert text and the values put into it.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Embeddable
    public static class AlertDescription implements Serializable {

        private static final long serialVersionUID = 1L;

        @Column(name = "MESSAGE_KEY")
        private String messageKey;

        // Stored serialized.
        @Column(name = "MESSAGE_VALUES", length = 4096)
        private Object[] values;
    }
}
