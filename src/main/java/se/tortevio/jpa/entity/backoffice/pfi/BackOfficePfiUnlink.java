/*
 * Maps a back-office unlink command for PFI result files onto the shared command table under
 * discriminator PFI_UNLINK. It adds only a sign value, stored in the generic COMMAND_DATA1 column,
 * on top of what BackOfficeUnlink keeps.
 */
package se.tortevio.jpa.entity.backoffice.pfi;

import java.beans.ConstructorProperties;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeUnlink;

@Entity
@DiscriminatorValue("PFI_UNLINK")
@Getter
@Setter
@RequiredArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"sign"})))
@EqualsAndHashCode(callSuper = true)
@ToString
public class BackOfficePfiUnlink extends BackOfficeUnlink implements PfiResultFileCompatible {

    // Holds the serial number handed to the main constructor, under the name sign.
    @Column(name = "COMMAND_DATA1")
    private String sign;
    
    public BackOfficePfiUnlink(String serialNumber, String eslGroup, String imageFile, List<BackOfficePropertyUpdate> properties,
            ResultCode resultCode) {
        
        // The parent gets the group, image file and property updates; the serial number and result
        // code are set on this object afterwards.
        super(eslGroup, imageFile, properties);
        this.sign = serialNumber;
        // The result code is applied through the inherited setter, after the super constructor has
        // run.
        setResultCode(resultCode);
                
    }

}
