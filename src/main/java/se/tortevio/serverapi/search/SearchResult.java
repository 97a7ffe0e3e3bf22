/*
 * Immutable generic page. Subclasses fix the row type, and Lombok builds a constructor taking the
 * final fields in declared order, from searchType to result.
 */
package se.tortevio.serverapi.search;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * One page of a search: hits is the total number of matches, not the size of the page.
 */
@Data
public abstract class SearchResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SearchType searchType;

    private final String criteria;

    private final int hits;

    private final int page;

    private final int limit;

    /**
     * Stored as given, so its size may be below limit on the last page.
     */
    private final List<T> result;
}
