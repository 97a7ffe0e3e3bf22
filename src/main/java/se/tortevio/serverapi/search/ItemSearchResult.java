/*
 * Search result page of RemoteItem rows. The constructor only passes its arguments to SearchResult
 * and adds no state.
 */
package se.tortevio.serverapi.search;

import java.util.List;

import se.tortevio.Remote.RemoteItem;

public class ItemSearchResult extends SearchResult<RemoteItem> {

    private static final long serialVersionUID = 1L;

    public ItemSearchResult(SearchType searchType, String criteria, int hits, int page, int limit,
            List<RemoteItem> result) {
        super(searchType, criteria, hits, page, limit, result);
    }
}
