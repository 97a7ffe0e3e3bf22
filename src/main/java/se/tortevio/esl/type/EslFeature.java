/*
 * Maps label capabilities to int bits, each a distinct power of two. getFeatureBitField folds a
 * set of features into an int. hasFeature tests one feature against such an int.
 * getQueryableFeatures collects the features flagged queryable into an EnumSet, so they come back
 * in declaration order.
 */
package se.tortevio.esl.type;

import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

/**
 * What a label type can do. Each feature owns one bit, so the features a label reports can be
 * kept as one int. Only the queryable ones are asked from a label; the others come from the
 * driver alone.
 */
@Getter
public enum EslFeature {
    /**
     * The bits run from 0x0001 up by doubling to 0x200000, 22 features in all. No two features
     * share a bit, and every bit field fits in the low 22 bits of an int.
     */
    SEGMENT(0x0001, false),
    DM(0x0002, false),
    DMPL(0x0004, false),
    POSTER(0x0008, false),
    IR_KEY(0x0010, false),
    D1(0x0020, false),
    D2(0x0040, false),
    WARP(0x0080, false),
    THREE_COLOR(0x0100, false),
    REQUIRES_COMPRESSION(0x0200, false),
    ALIGNED_TO_8BIT(0x0400, false),
    SHORT_FRAMES(0x0800, false),
    FLASHING_LED(0x1000, true),
    PAGE_SWITCHING(0x2000, true),
    PRELOAD(0x4000, true),
    ACCESS_CODE(0x8000, true),
    DUAL_ACCESS_CODE(0x10000, true),
    DUAL_PROTOCOL(0x20000, true),
    LONG_BROADCAST_TEMPPAGE(0x40000, true),
    NO_UNLINK_ARBITRATION(0x80000, true),
    SEPARATE_KEYCODE_FRAMES(0x100000, true),
    SLOW_FLASH_AND_SCROLL(0x200000, true);

    private final int featureNumber;
    private final boolean queryable;

    EslFeature(int featureNumber, boolean queryable) {
        this.featureNumber = featureNumber;
        this.queryable = queryable;
    }

    public static Set<EslFeature> getQueryableFeatures() {
        Set<EslFeature> result = EnumSet.noneOf(EslFeature.class);
        for (EslFeature feature : values()) {
            if (feature.queryable) {
                result.add(feature);
            }
        }
        return result;
    }

    /**
     * ORs the bits together, so an empty set gives 0 and a feature present twice adds nothing. For
     * example, {SEGMENT, WARP} gives 0x0001 | 0x0080 = 0x0081.
     */
    public static int getFeatureBitField(Set<EslFeature> features) {
        int bits = 0;
        for (EslFeature feature : features) {
            bits |= feature.featureNumber;
        }
        return bits;
    }

    /**
     * A null bit field counts as having no features. Against 0x0081, WARP tests true and DM
     * (0x0002) tests false.
     */
    public static boolean hasFeature(Integer featureBits, EslFeature feature) {
        return featureBits != null && (featureBits & feature.featureNumber) != 0;
    }
}
