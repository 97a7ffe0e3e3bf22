/*
 * Builds IR-key button payloads: Segment buttons get a segment payload from the page register and
 * duration, and every other type gets a DM payload with a page id and a control byte.
 * getButtonCode maps a button number to the code sent in the frame.
 */
package se.tortevio.pricerlabel.irKey;

import se.tortevio.framecodec.Utils;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.broadcast.ShowViewD2DMCommand;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.ec.IRKeyButtonType;
import se.tortevio.serverapi.ec.IRKeyDMDuration;
import se.tortevio.serverapi.ec.IRKeyDMPage;

public class IRKeyFrameGenerator {

	public static final byte COMMAND_ID = (byte) 0x86;

	public static byte[] generateFrame(IRKeyButtonEntry irKey) {
		
		if(irKey.getButtonType() == IRKeyButtonType.Segment) {
			return buildSegmentFrame(irKey);
		}
		
		return buildDmFrame(irKey);
	}
	
	private static byte[] buildDmFrame(IRKeyButtonEntry irKey) {
		
		short pageId = (short) PLDBManager.getInstance().getStoreKeyCode();

		// Only DM_SmartTAG pages other than the price and barcode pages replace the store key code
		// with a packed register id.
		if(irKey.getButtonType() == IRKeyButtonType.DM_SmartTAG && irKey.getDmPage() != IRKeyDMPage.PricePage && irKey.getDmPage() != IRKeyDMPage.BarcodePage) {
			
			pageId = ShowViewD2DMCommand.packRegister((byte)irKey.getDmPage().getDbId());
			
		}
		
		return PLFrameSpecification.buildDmPayload(irKey.getButtonType().getCommandId(),
				irKey.getButtonType().getProtocolId(), 
				Utils.shortToBytes((short) 0x0000, false), 
				Utils.shortToBytes(pageId, false),
				new byte[] { (byte) 0xff },
				buildDmControlByte(irKey.getDmPage(), irKey.getDmDuration()));
	}

	private static byte buildDmControlByte(IRKeyDMPage dmPage, IRKeyDMDuration dmDuration) {
		
		// Bit 0 is always set. Example: the price page gives 0x03; a page whose getPage() returns
		// 1 gives 0x01 | (2 << 3) = 0x11, and 0x91 when semi-permanent.
		byte control = (byte) 0x01;
		
		if(dmPage == IRKeyDMPage.PricePage) {
			control |= (byte) 0x02;
		} else {
			byte page = (byte) (dmPage.getPage() + 1);
			
			control |= (byte) (page << 3);
			
			if(dmDuration == IRKeyDMDuration.SemiPermanent) {
				control |= (byte) 0x80;
			}
		}
		return control;
	}

	private static byte[] buildSegmentFrame(IRKeyButtonEntry irKey) {
		
		return PLFrameSpecification.buildSegmentPayload(irKey.getButtonType().getProtocolId(), 
				PLDBManager.getInstance().getStoreKeyCode(), 
				irKey.getSegmentPage().getRegister(), 
				irKey.getSegmentDuration().getDuration());
	}
	
	public static byte getButtonCode(IRKeyButtonEntry irKey) {
		// Button 1 gives code 15, and button 16 gives 0.
		return (byte) (16 - (irKey.getButton()));
	}
}
