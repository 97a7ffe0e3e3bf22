/*
 * Persists a back-office error entry that carries a sign and an item id, stored under the
 * PFI_ERROR discriminator value and exposed through PfiResultFileCompatible.
 */
package se.tortevio.jpa.entity.backoffice.pfi;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

@Entity
@DiscriminatorValue("PFI_ERROR")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BackOfficePfiError extends BackOfficeCommandEntry implements PfiResultFileCompatible {

    /**
     * The sign is kept in COMMAND_DATA1, the same column every PFI entry here uses for it.
     */
    @Column(name = "COMMAND_DATA1")
    private String sign;

    @Column(name = "ITEM_ID")
    private String itemId;

    public BackOfficePfiError(String sign, String itemId, ResultCode errorResultCode) {
        // The error result code goes to the superclass constructor, not to a setter afterwards.
        super(errorResultCode);
        this.sign = sign;
        this.itemId = itemId;
    }
}
