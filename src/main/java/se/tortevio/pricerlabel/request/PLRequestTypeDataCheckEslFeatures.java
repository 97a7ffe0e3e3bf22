/*
 * Copies a given set of ESL features into a list held as multi-query request data; the list order
 * follows the set's iteration order.
 */
package se.tortevio.pricerlabel.request;

import java.util.LinkedList;
import java.util.Set;

import lombok.Data;
import se.tortevio.esl.type.EslFeature;

@Data
public class PLRequestTypeDataCheckEslFeatures extends PLRequestTypeDataMultiQuery {
    private final LinkedList<EslFeature> features;

    public PLRequestTypeDataCheckEslFeatures(Set<EslFeature> features) {
        this.features = new LinkedList<>(features);
    }
}
