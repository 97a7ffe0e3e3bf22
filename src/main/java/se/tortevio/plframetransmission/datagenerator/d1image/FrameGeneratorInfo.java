/*
 * Groups the final flags built by FrameGeneratorFactory that tell a FrameGenerator which control
 * frames to add, whether to use LDPage, which pages to lock and whether to skip stored-checksum
 * comparisons.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.List;

import lombok.Data;

@Data
public class FrameGeneratorInfo {
    private final boolean useLDPage;
    private final boolean useEndingLDBMode;
    private final boolean useEndingDispCtrl;

    private final boolean useLeadingLD2Byte;
    private final boolean useLeadingDispCtrl;

    private final boolean hasFlashChangesToHandle;

    private final List<Integer> lockPages;

    private final boolean forceFrameGeneration;
}
