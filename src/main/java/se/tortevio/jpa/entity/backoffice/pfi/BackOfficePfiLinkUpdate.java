/*
 * Persists a link update tagged with a sign under the PFI_LINK_UPDATE discriminator and implements
 * PfiResultFileCompatible.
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
import se.tortevio.jpa.entity.backoffice.BackOfficeLinkUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

@Entity
@DiscriminatorValue("PFI_LINK_UPDATE")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BackOfficePfiLinkUpdate extends BackOfficeLinkUpdate implements PfiResultFileCompatible {
    /**
     * The sign is kept in COMMAND_DATA1, as in the other PFI entries.
     */
    @Column(name = "COMMAND_DATA1")
    private String sign;

    /**
     * The item id, transaction id and property updates go to the superclass constructor. The
     * status is set only after it returns, so that constructor cannot replace it.
     */
    public BackOfficePfiLinkUpdate(String sign, String itemId, String transactionId, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode status) {
        super(itemId, transactionId, propertyUpdates);
        this.sign = sign;
        setResultCode(status);
    }
}
