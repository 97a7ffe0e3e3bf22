/*
 * Uses ConfigurationFilter's walk over the device, layout, print layout and template folders
 * instead, so only .java files pass under the device and layout roots.
 */
package se.tortevio.prc_new.hash;

import se.tortevio.basesupport.hash.FilterFile;
import se.tortevio.basesupport.util.R3ServerFileUtil.R3Folder;

public class DeviceLayoutFilter extends ConfigurationFilter {

	public DeviceLayoutFilter() {
		// This constructor runs after the superclass field initializers, so this array replaces
		// the default folder list.
		folders = new FilterFile[] { new FilterFile(R3Folder.DEVICE_FILES, java),
				new FilterFile(R3Folder.LAYOUT_FILES, java, "se"), new FilterFile(R3Folder.PRINT_LAYOUTS),
				new FilterFile(R3Folder.DMTEMPLATES) };
	}

}
