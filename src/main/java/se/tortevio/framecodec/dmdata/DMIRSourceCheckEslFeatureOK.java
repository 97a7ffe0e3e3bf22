/*
 * Frame for HWFEATURE_OK, either decoded from provider bytes with its two feature bytes or built
 * from a given feature byte array.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceCheckEslFeatureOK extends DMIRSourceCheckEslFeatureBase {

	public DMIRSourceCheckEslFeatureOK(IRBytesProvider source) {
		super(source, DMIRCommand.HWFEATURE_OK);
	}

	public DMIRSourceCheckEslFeatureOK(byte[] featureBytes) {
		super(featureBytes, DMIRCommand.HWFEATURE_OK);
	}

}
