/*
 * Persists an LED command tagged with a sign under the PFI_LED discriminator and implements
 * PfiResultFileCompatible. The item id, transaction id and property updates pass to the
 * superclass, and the status is then applied through the inherited setter.
 */
package se.tortevio.jpa.entity.backoffice.pfi;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.jpa.entity.backoffice.BackOfficeLed;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

@Entity
@DiscriminatorValue("PFI_LED")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BackOfficePfiLed extends BackOfficeLed implements PfiResultFileCompatible {
    /**
     * Mapped to COMMAND_DATA1, and included in equals and hashCode alongside the superclass
     * fields.
     */
    @Column(name = "COMMAND_DATA1")
    private String sign;

    public BackOfficePfiLed(String sign, String itemId, String transactionId, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode status) {
        super(itemId, transactionId, propertyUpdates);
        this.sign = sign;
        setResultCode(status);
    }
}
