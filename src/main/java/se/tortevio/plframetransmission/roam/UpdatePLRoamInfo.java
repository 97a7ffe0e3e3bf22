/*
 * Carries one label's new roam level and sweep as a background job. Its SQL sets ROAMLEVEL to the
 * level's id and ROAMSWEEP to the sweep in the PLROAMINFO row whose PLBARCODE equals the barcode
 * string.
 */
package se.tortevio.plframetransmission.roam;

import java.beans.ConstructorProperties;

import lombok.Data;
import se.tortevio.basesupport.concurrent.BackgroundJob;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Data
public class UpdatePLRoamInfo implements BackgroundJob
{
	private final RoamLevel roamLevel;
	private final int roamSweep;
	private final ValidESLBarcode barcode;
	
	@Override
	public String getSimpleSQL()
	{
		return "UPDATE PLROAMINFO SET ROAMLEVEL = " + roamLevel.getId() + ", ROAMSWEEP = " + roamSweep + " WHERE PLBARCODE = '" + barcode.getBarcode() + "'"; 
	}

	@ConstructorProperties({ "roamLevel", "roamSweep", "barcode" })
	public UpdatePLRoamInfo(final RoamLevel roamLevel, final int roamSweep, final ValidESLBarcode barcode)
	{
		this.roamLevel = roamLevel;
		this.roamSweep = roamSweep;
		this.barcode = barcode;
	}
}
