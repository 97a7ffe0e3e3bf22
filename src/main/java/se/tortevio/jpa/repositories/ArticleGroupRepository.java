/*
 * Paging repository for article groups, with queries Spring Data derives from method names. It
 * looks groups up by configuration id, and by submitted flag or label count limited to groups with
 * a non-null position. It also has a bulk delete by configuration id.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.ArticleGroup;

@Repository
public interface ArticleGroupRepository extends PagingAndSortingRepository<ArticleGroup, Long> {

	public Iterable<ArticleGroup> findByArticleGroupConfigurationId(Long articleGroupConfigurationId);
	
    /**
     * Pageable comes first here, and Spring Data still binds the Boolean to the submitted
     * property, because special parameters are not counted as query arguments.
     */
    public Page<ArticleGroup> findBySubmittedAndPositionNotNull(Pageable pageable, Boolean submitted);
    
    public Iterable<ArticleGroup> findByNumberOfLabelsAndPositionNotNull(Integer numberOfLabels);
    
    /**
     * A derived delete loads the matching groups and removes each through the entity manager, so
     * it needs a transaction in progress.
     */
    public void deleteByArticleGroupConfigurationId(Long articleGroupConfigurationId);
}
