/*
 * Extends the stored template fields with a design's layer counter and the editor's untyped JSON
 * parts. equals and toString include the base fields through callSuper.
 */
package se.tortevio.basesupport.pojo.poster.template;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A poster design as the design editor saves it. The resolution, test items and layer states are
 * the editor's own JSON structures and are kept as they are read.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PosterDesign extends PosterTemplateBase {
    private static final long serialVersionUID = 1L;

    private Object resolution;
    private int nextLayerId;
    private List<Object> testItems;
    private Object layerStates;
}
