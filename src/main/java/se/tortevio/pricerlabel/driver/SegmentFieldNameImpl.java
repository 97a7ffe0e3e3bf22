package se.tortevio.pricerlabel.driver;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names are equal when their text is, so a name built by hand finds the device file's field.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SegmentFieldNameImpl implements SegmentFieldName, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
}
