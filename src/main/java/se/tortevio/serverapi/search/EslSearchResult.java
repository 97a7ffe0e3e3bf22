/*
 * Search result page of RemoteSearchInfo rows. The constructor only passes its arguments to
 * SearchResult and adds no state of its own.
 */
package se.tortevio.serverapi.search;

import java.util.List;

import se.tortevio.Remote.RemoteSearchInfo;

public class EslSearchResult extends SearchResult<RemoteSearchInfo> {

    private static final long serialVersionUID = 1L;

    public EslSearchResult(SearchType searchType, String criteria, int hits, int page, int limit,
            List<RemoteSearchInfo> result) {
        super(searchType, criteria, hits, page, limit, result);
    }
}
