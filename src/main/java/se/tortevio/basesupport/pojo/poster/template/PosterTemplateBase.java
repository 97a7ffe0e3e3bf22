/*
 * Holds the fields every stored poster template shares; subclasses add their own fields and fold
 * these into their equals and toString.
 */
package se.tortevio.basesupport.pojo.poster.template;

import java.io.Serializable;

import lombok.Data;

/**
 * A poster template as it is stored: a design or a switcher between designs. Id 0 marks a
 * template not yet stored; the model id is the ESL model the template is shown through.
 */
@Data
public abstract class PosterTemplateBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private Integer modelId;
    private String name;
    private boolean displayed;
}
