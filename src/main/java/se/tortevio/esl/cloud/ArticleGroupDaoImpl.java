/*
 * Implements the article group DAO by handing each call to the Spring Data repository. Reads run
 * in read-only transactions, and the page write-back runs in a read-write one.
 */
package se.tortevio.esl.cloud;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.repositories.ArticleGroupRepository;

@Component("ArticleGroupDao")
public class ArticleGroupDaoImpl implements ArticleGroupDao {

    @Autowired
    private ArticleGroupRepository articleGroupRepository;

    @Override
    @Transactional(readOnly = true)
    public Page<ArticleGroup> findBySubmittedAndPositionNotNull(Pageable pageable, boolean submitted) {
        // Filtering, page size and sort all come from the repository query. This method only adds
        // the read-only transaction boundary.
        return articleGroupRepository.findBySubmittedAndPositionNotNull(pageable, submitted);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<ArticleGroup> findAll(Pageable pageable) {
        return articleGroupRepository.findAll(pageable);
    }

    @Override
    @Transactional
    public void update(Page<ArticleGroup> fetchedPage) {
        // A Page is Iterable, so the whole page of entities goes to the repository in one call and
        // is written within this single transaction.
        articleGroupRepository.save(fetchedPage);
    }
}
