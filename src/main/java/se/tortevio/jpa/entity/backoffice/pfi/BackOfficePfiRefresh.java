/*
 * Persists a refresh command tagged with a sign under the PFI_REFRESH discriminator. It has only
 * Lombok constructors, and the all-args one takes just sign.
 */
package se.tortevio.jpa.entity.backoffice.pfi;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.jpa.entity.backoffice.BackOfficeRefresh;

@Entity
@DiscriminatorValue("PFI_REFRESH")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class BackOfficePfiRefresh extends BackOfficeRefresh implements PfiResultFileCompatible {
    @Column(name = "COMMAND_DATA1")
    private String sign;

    /**
     * Always returns an empty string, so PfiResultFileCompatible callers get no item id for a
     * refresh.
     */
    @Override
    public String getItemId() {
        return "";
    }
}
