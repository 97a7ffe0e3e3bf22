/*
 * Two sort directions for search results: ascending or descending.
 */
package se.tortevio.serverapi.search;

public enum SortDirection {
    ASCENDING,
    DESCENDING
}
