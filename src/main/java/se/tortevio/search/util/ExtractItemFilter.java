/*
 * Extracts part of an item ID with a regex built from a short pattern: 'e' marks the positions to
 * keep, 'n' marks any character to skip, and digits must match literally. setPattern must run
 * before modifyItemId. On a full match modifyItemId returns the first captured group; otherwise it
 * returns the ID unchanged.
 */
package se.tortevio.search.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ExtractItemFilter implements ItemIdFilter {

    private Pattern pattern;

    @Override
    public String modifyItemId(String itemId) {
        // The pattern needs at least one 'e', since a match without a group makes group(1) throw
        // IndexOutOfBoundsException.
        Matcher matcher = pattern.matcher(itemId);
        if(matcher.matches()) {
            return matcher.group(1);
        }

        return itemId;
    }


    @Override
    public void setPattern(String pattern) {
        StringBuilder newPattern = new StringBuilder();
        boolean grouping = false;
        // Each run of 'e' opens one group, and the next 'n' or digit closes it; other characters
        // are dropped. Example: nneeeen becomes ..(....). so the ID 1234567 yields 3456.
        for(char c : pattern.toCharArray()) {
            if(c == 'e') {
                if(!grouping) {
                    newPattern.append('(');
                    grouping = true;
                }
                newPattern.append('.');
            } else if(c == 'n') {
                if(grouping) {
                    newPattern.append(')');
                    grouping = false;
                }
                newPattern.append('.');
            } else if(c >= '0' && c <= '9') {
                if(grouping) {
                    newPattern.append(')');
                    grouping = false;
                }
                newPattern.append(c);
            }
        }

        // A group still open at the end leaves exactly one more '(' than ')', so one closing
        // parenthesis balances it.
        if(StringUtils.countMatches(newPattern.toString(), "(") != StringUtils.countMatches(newPattern.toString(), ")")) {
            newPattern.append(')');
        }

        this.pattern = Pattern.compile(newPattern.toString());
    }

    @Override
    public void setReplaceWith(String value) {
        // This is not relevant for this type of filter
    }
}
