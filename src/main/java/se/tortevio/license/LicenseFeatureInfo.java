/*
 * An immutable pair of a feature and its value. @Data creates a constructor taking both final
 * fields, plus getters, equals and hashCode.
 */
package se.tortevio.license;

import java.io.Serializable;

import lombok.Data;

/**
 * A feature the server holds and its value, the highest over all licenses that count.
 */
@Data
public class LicenseFeatureInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LicenseFeature feature;

    private final Long value;
}
