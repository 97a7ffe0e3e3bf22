/*
 * Declares article group persistence: paged reads, optionally filtered by the submitted flag with
 * a non-null position, and a write-back of a fetched page.
 */
package se.tortevio.esl.cloud;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import se.tortevio.jpa.entity.ArticleGroup;

public interface ArticleGroupDao {
    Page<ArticleGroup> findBySubmittedAndPositionNotNull(Pageable pageable, boolean submitted);
    Page<ArticleGroup> findAll(Pageable pageable);
    void update(Page<ArticleGroup> fetchedPage);
}
