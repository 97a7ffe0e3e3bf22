/*
 * Rewrites item IDs according to a configured pattern and an optional replacement value.
 */
package se.tortevio.search.util;

public interface ItemIdFilter {

    String modifyItemId(String itemId);

    void setPattern(String pattern);

    void setReplaceWith(String value);

}
