/*
 * JPA entity that stores, for one barcode, the label state and transmission end time reached under
 * a back-office command entry, as a row of backoffice_command_esl_history. Each row points to its
 * parent BackOfficeCommandEntryHistory through a foreign key, and Lombok generates the accessors
 * and the two stock constructors.
 */
package se.tortevio.jpa.entity.backoffice.history;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Table(name = "backoffice_command_esl_history")
@Data
@ToString(exclude = "backOfficeCommandEntryHistory")
@EqualsAndHashCode(exclude = "backOfficeCommandEntryHistory")
@NoArgsConstructor
@AllArgsConstructor
public class BackOfficeCommandEslHistory implements Serializable {

    @Id
    @Column(name = "ID")
    @GeneratedValue(generator = "PricerGenerator")
    private Long id;
    @Column(name = "STATE")
    @Enumerated(EnumType.STRING)
    private ESLState state;
    @Column(name = "BARCODE")
    private String barcode;
    @Column(name = "TRANSMISSION_END_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date transmissionEndTime;
    /**
     * Many rows may share one entry, and the BACKOFFICE_COMMAND_ENTRY_ID column holds that entry's
     * key.
     */
    @ManyToOne
    @JoinColumn(name = "BACKOFFICE_COMMAND_ENTRY_ID")
    private BackOfficeCommandEntryHistory backOfficeCommandEntryHistory;

    public BackOfficeCommandEslHistory(ValidESLBarcode barcode, ESLState state,
                                       BackOfficeCommandEntryHistory backOfficeCommandEntryHistory, Date transmissionEndTime) {
        // Only the plain string is stored, and a null barcode argument throws a
        // NullPointerException here.
        this.barcode = barcode.getBarcode();
        this.state = state;
        this.backOfficeCommandEntryHistory = backOfficeCommandEntryHistory;
        this.transmissionEndTime = transmissionEndTime;
    }
}
