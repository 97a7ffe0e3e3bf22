package se.tortevio.search;

import se.tortevio.serverapi.search.SearchResult;
import se.tortevio.serverapi.search.SearchType;
import se.tortevio.serverapi.search.SortDirection;

/**
 * Service used to perform search and make changes depending on search.
 */
public interface SearchService {
    /**
     * Search servers database using parameters.
     *
     * @param searchType search parameter type
     * @param pattern search pattern to use
     * @param sortCol sort column
     * @param sortDir sort direction
     * @param offset offset into resultset
     * @param limit max number of results to return
     * @return the search result
     */
	SearchResult search(SearchType searchType, String pattern, String sortCol,
                        SortDirection sortDir, int offset, int limit);

    /**
     * Updates all ESLs found by this item search.
     *
     * @param searchType search parameter type
     * @param pattern query to limit updates to
     */
	void forceUpdateBySearch(SearchType searchType, String pattern);

    /**
     * Correlating to searches cleanups one cannot cleanup all items and associations.
     */
	void unlinkAllWithoutResponse();
}
