/*
 * Persists a global property setting tagged with a sign under the PFI_SET_GLOBAL discriminator. It
 * carries no item id: the constructor passes only the property updates to the superclass, and
 * getItemId reports an empty string.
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
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeSetGlobal;

@Entity
@DiscriminatorValue("PFI_SET_GLOBAL")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BackOfficePfiSetGlobal extends BackOfficeSetGlobal implements PfiResultFileCompatible {
    @Column(name = "COMMAND_DATA1")
    private String sign;

    /**
     * The status is applied through the inherited setter after the superclass constructor runs.
     */
    public BackOfficePfiSetGlobal(String sign, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode status) {
        super(propertyUpdates);
        this.sign = sign;
        setResultCode(status);
    }

    /**
     * Overrides the inherited getter so PfiResultFileCompatible callers receive "" instead of any
     * superclass value.
     */
    @Override
    public String getItemId() {
        return "";
    }
}
