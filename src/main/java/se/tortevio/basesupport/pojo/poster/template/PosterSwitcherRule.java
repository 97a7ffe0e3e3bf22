/*
 * Pairs a threshold with the id of the design to show; both are boxed, so either can be null.
 */
package se.tortevio.basesupport.pojo.poster.template;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A rule of a poster switcher: the design to show from the threshold on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterSwitcherRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer threshold;
    private Integer templateId;
}
