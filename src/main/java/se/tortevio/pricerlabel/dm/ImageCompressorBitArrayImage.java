/*
 * Compresses a bit image by run-length coding. runLengths measures runs of equal bits, and
 * fromRunLengths writes the first bit followed by each run length in binary, preceded by one zero
 * fewer than its digit count (Elias gamma form). compress joins the two steps.
 */
package se.tortevio.pricerlabel.dm;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.pricerlabel.dm.image.BitArrayImage;

public final class ImageCompressorBitArrayImage {

    private ImageCompressorBitArrayImage() {

    }

    /**
     * Trace for bits 0,0,1: at i=1 the bits match, so the run is 2; at i=2 they differ, so 2 is
     * added, the run restarts at 1, and since this is the last bit 1 is added, giving [2, 1]. For
     * two or more bits the runs sum to the length; a single-bit image gives an empty list.
     */
    private static List<Integer> runLengths(BitArrayImage srcImg) {
        // Only an initial capacity guess; the list grows as needed.
        List<Integer> runLengths = new ArrayList<>(srcImg.getLength() / 10);
        int curRLength = 1;
        int len = srcImg.getLength();
        if (len > 0) {
            int startBit = srcImg.getBit(0);
            for (int i = 1; i < len; i++) {
                int nextBit = srcImg.getBit(i);
                if (startBit == nextBit) {
                    curRLength += 1;
                    if (i == len - 1) {
                        runLengths.add(curRLength);
                    }
                } else {
                    runLengths.add(curRLength);
                    curRLength = 1;
                    if (i == len - 1) {
                        runLengths.add(curRLength);
                    }
                }
                startBit = nextBit;
            }
        }
        return runLengths;
    }

    private static BitArrayImage fromRunLengths(int startBit, List<Integer> runLengths) {
        StringBuilder sb = new StringBuilder();
        sb.append(startBit);
        for (int i = 0; i < runLengths.size(); i++) {
            int rl = runLengths.get(i);
            String binaryRl = Integer.toBinaryString(rl);
            // A run of 5 is "101", so two zeros are written first, giving "00101".
            char[] zeros = new char[binaryRl.length() - 1];
            for (int j = 0; j < zeros.length; j++) {
                zeros[j] = '0';
            }
            sb.append(zeros);
            sb.append(binaryRl);
        }

        // Start bit 0 with runs [2, 1] gives "0" + "010" + "1" = "00101", a 5-bit image in which
        // only the '1' characters set bits.
        char[] rl = sb.toString().toCharArray();
        BitArrayImage newImg = new BitArrayImage(rl.length);
        for (int i = 0; i < rl.length; i++) {
            if (rl[i] != '0') {
                newImg.setBit(i);
            }
        }

        return newImg;
    }

    public static BitArrayImage compress(BitArrayImage srcImg) {
        return fromRunLengths(srcImg.getBit(0), runLengths(srcImg));
    }
}
