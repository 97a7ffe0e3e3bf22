/*
 * Persists a link command tagged with a sign under the PFI_LINK discriminator. The constructor
 * passes the item id, transaction id, layout name and property updates to the superclass, then
 * sets the status.
 */
package se.tortevio.jpa.entity.backoffice.pfi;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.jpa.entity.backoffice.BackOfficeLink;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

/**
 * Lombok's all-args constructor here takes only sign, because it covers just the fields declared
 * in this class; the no-argument one is for JPA.
 */
@Entity
@DiscriminatorValue("PFI_LINK")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class BackOfficePfiLink extends BackOfficeLink implements PfiResultFileCompatible {
    @Column(name = "COMMAND_DATA1")
    private String sign;

    public BackOfficePfiLink(String sign, String itemId, String transactionId, String layoutName, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode status) {
        super(itemId, transactionId, layoutName, propertyUpdates);
        this.sign = sign;
        setResultCode(status);
    }
}
