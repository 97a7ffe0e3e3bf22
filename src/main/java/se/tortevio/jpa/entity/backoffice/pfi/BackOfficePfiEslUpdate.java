/*
 * Persists an ESL property update tagged with a sign under the PFI_ESL_UPDATE discriminator. The
 * item id and property updates go to the superclass, and the status is set once that constructor
 * has finished.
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
import se.tortevio.jpa.entity.backoffice.BackOfficeEslUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

@Entity
@DiscriminatorValue("PFI_ESL_UPDATE")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BackOfficePfiEslUpdate extends BackOfficeEslUpdate implements PfiResultFileCompatible {
    @Column(name = "COMMAND_DATA1")
    private String sign;

    public BackOfficePfiEslUpdate(String sign, String itemId, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode status) {
        super(itemId, propertyUpdates);
        this.sign = sign;
        // Runs after super(...), so the superclass constructor cannot overwrite the status given
        // here.
        setResultCode(status);
    }

    /**
     * Returns an empty string whatever item id was passed in, so PfiResultFileCompatible callers
     * see no item id for this entry.
     */
    @Override
    public String getItemId() {
        return "";
    }
}
