/*
 * Checked exception for two images of different sizes; its message carries the width and height of
 * both.
 */
package se.tortevio.layout.imaging.exception;

public class SizeDifferenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public SizeDifferenceException(int width1, int height1, int width2, int height2) {
        super("SizeDifferenceException: Image1(" + width1 + "," + height1 + ")" + " Image2(" + width2 + "," + height2 + ")");
    }
}
