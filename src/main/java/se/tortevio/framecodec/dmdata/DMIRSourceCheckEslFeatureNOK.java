/*
 * Frame for HWFEATURE_NOK, either decoded from provider bytes with its two feature bytes or built
 * from a given feature byte array.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceCheckEslFeatureNOK extends DMIRSourceCheckEslFeatureBase {

	public DMIRSourceCheckEslFeatureNOK(IRBytesProvider source) {
		super(source, DMIRCommand.HWFEATURE_NOK);
	}

	public DMIRSourceCheckEslFeatureNOK(byte[] featureBytes) {
		super(featureBytes, DMIRCommand.HWFEATURE_NOK);
	}
}
