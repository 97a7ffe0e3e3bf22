/*
 * Extends the public article group service contract without adding any methods.
 */
package se.tortevio.esl.articlegroups;

public interface ArticleGroupServiceInternal extends ArticleGroupService {
}
