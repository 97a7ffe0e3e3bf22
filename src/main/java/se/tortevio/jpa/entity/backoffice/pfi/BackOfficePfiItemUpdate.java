/*
 * Persists an item property update tagged with a sign under the PFI_ITEM_UPDATE discriminator.
 * Lombok adds a no-argument constructor for JPA and an all-args constructor that takes only sign,
 * because it covers only fields declared in this class.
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
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

@Entity
@DiscriminatorValue("PFI_ITEM_UPDATE")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class BackOfficePfiItemUpdate extends BackOfficeItemUpdate implements PfiResultFileCompatible {
    @Column(name = "COMMAND_DATA1")
    private String sign;

    /**
     * Full form: the item id and property updates go to the superclass, then the status is set.
     */
    public BackOfficePfiItemUpdate(String sign, String itemId, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode status) {
        super(itemId, propertyUpdates);
        this.sign = sign;
        setResultCode(status);
    }

    /**
     * Sign-and-status form: the superclass no-argument constructor runs implicitly, so no item id
     * or property updates are supplied.
     */
    public BackOfficePfiItemUpdate(String sign, ResultCode status) {
        this.sign = sign;
        setResultCode(status);
    }
}
