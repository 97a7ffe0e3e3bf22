/*
 * Persists an item deletion tagged with a sign under the PFI_ITEM_DELETE discriminator. The item
 * id goes to the superclass, and the status is applied after that constructor returns.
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
import se.tortevio.jpa.entity.backoffice.BackOfficeItemDelete;

@Entity
@DiscriminatorValue("PFI_ITEM_DELETE")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BackOfficePfiItemDelete extends BackOfficeItemDelete implements PfiResultFileCompatible {
    /**
     * Stored in COMMAND_DATA1, the column each PFI entry uses for its sign.
     */
    @Column(name = "COMMAND_DATA1")
    private String sign;

    public BackOfficePfiItemDelete(String sign, String itemId, ResultCode status) {
        super(itemId);
        this.sign = sign;
        setResultCode(status);
    }
}
