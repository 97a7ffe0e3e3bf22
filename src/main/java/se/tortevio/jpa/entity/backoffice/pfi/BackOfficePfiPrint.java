/*
 * Persists a print command tagged with a sign under the PFI_PRINT discriminator. The item id and
 * property updates go to the superclass, and the status is set afterwards.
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
import se.tortevio.jpa.entity.backoffice.BackOfficePrint;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

@Entity
@DiscriminatorValue("PFI_PRINT")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BackOfficePfiPrint extends BackOfficePrint implements PfiResultFileCompatible {
    @Column(name = "COMMAND_DATA1")
    private String sign;

    public BackOfficePfiPrint(String sign, String itemId, List<BackOfficePropertyUpdate> propertyUpdate, ResultCode status) {
        super(itemId, propertyUpdate);
        this.sign = sign;
        setResultCode(status);
    }
}
