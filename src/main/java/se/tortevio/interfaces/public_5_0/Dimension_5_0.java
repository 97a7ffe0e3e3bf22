/*
 * Pixel size for ESLType_5_0 resolutions; the all-args constructor takes width before height, in
 * field order.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Width and height in pixels.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Dimension_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int width;
    private int height;
}
