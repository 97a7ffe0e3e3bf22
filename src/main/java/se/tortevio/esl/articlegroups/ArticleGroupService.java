package se.tortevio.esl.articlegroups;

import java.util.Collection;

import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.entity.ArticleGroupConfiguration;

/**
 * Each configuration names an item property, and computeGroups creates one group per value of that
 * property. Saving configuration replaces the stored set, and configurations that are no longer
 * listed lose their groups.
 */
public interface ArticleGroupService {

    /**
     * Getting ESLs for each article group and computing (and storing) their bounding boxes.
     */
    void computeGroups();

    /**
     * Updating the article group <br>
     * @param articleGroup the article group to change
     */
    void saveArticleGroup(ArticleGroup articleGroup);

    /**
     * Getting the requested article groups<br>
     * @param articleGroupId the id of requested article group
     * @return The requested article group.
     */
    ArticleGroup getArticleGroup(Long articleGroupId);

    /**
     * Getting article groups by configuration id
     * @param configurationId the id of the configuration that indicates which article groups to fetch
     * @return the requested article groups
     */
    Collection<ArticleGroup> getGroups(Long configurationId);

    /**
     * Storing configurations for group generation.
     * @param configuration list of configurations. Each configuration contains propertyName
     *                      which signifies what property should apply for group generation.
     * @return list of configurations
     */
    Collection<ArticleGroupConfiguration> saveConfiguration(Collection<ArticleGroupConfiguration> configuration);

    /**
     * Fetching configuration for group generation.
     * @return list of configurations
     */
    Collection<ArticleGroupConfiguration> getConfiguration();

}
