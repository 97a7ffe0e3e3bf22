/*
 * Returned in a list by getEslModels; @AllArgsConstructor takes its eight arguments in field
 * order, so adding or moving a field changes every caller.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An ESL model and the ESL types connected to its product.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLModel_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private boolean defaultModel;
    private boolean disabled;
    private boolean multiItem;
    private int itemPositions;
    private boolean overlay;
    /**
     * Elements must stay Serializable for the list to cross RMI.
     */
    private List<ESLType_4_7> eslTypes;
}
