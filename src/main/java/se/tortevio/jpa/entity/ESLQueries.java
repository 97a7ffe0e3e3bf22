/*
 * Constant names for two named queries, so callers refer to them safely by constant.
 */
package se.tortevio.jpa.entity;

public interface ESLQueries {

    String FIND_ALL_ESLS_IN_SVDM = "ESLQueries.FindAllESLsInShowViewDMJob";
    String FIND_ALL_ESLS_FOR_JOB = "ESLQueries.FindAllESLsForJob";
}
