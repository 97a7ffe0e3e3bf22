/*
 * Rewrites item IDs that fit a fixed-length pattern: 'n' keeps a character, 'w' takes the next
 * character of the replacement value, 'W' receives a recomputed EAN check digit, and any other
 * pattern character must match exactly. patternMatches stores the rewritten ID in a field that
 * modifyItemId reads right after, so both setters must be called first.
 */
package se.tortevio.search.util;

public class WeightedItemFilter implements ItemIdFilter {
    private String pattern;
    private String replaceWith;
    private String modifiedItemId;

    @Override
    public String modifyItemId(String itemId) {
        if(patternMatches(itemId)) {
            return modifiedItemId;
        }

        return itemId;
    }

    private boolean patternMatches(String itemId) {
        // Example: pattern 2wnnW with replacement 9 turns the ID 23456 into 29450 before the
        // checksum. Even positions sum to 2+4+0=6 and odd positions to 9+5=14, so 3*14+6=48 gives
        // check digit 2 and the result 29452. The replacement must have at least as many
        // characters as there are 'w's.
        if(itemId != null && itemId.length() == pattern.length()) {
            char[] patternChars = pattern.toCharArray();
            char[] itemIdChars = itemId.toCharArray();
            int checksumIndex = -1;
            int replaceWithIndex = 0;

            for (int i = 0; i < patternChars.length; ++i) {
                switch(patternChars[i]) {
                    case 'n':
                    case 'w':
                    case 'W':
                        if(patternChars[i] == 'w') {
                            itemIdChars[i] = replaceWith.charAt(replaceWithIndex);
                            replaceWithIndex++;
                        } else if(patternChars[i] == 'W'){
                            checksumIndex = i;
                            // Zeroing the check position keeps its old digit out of the sum
                            // computed below.
                            itemIdChars[i] = '0';
                        }
                        break;
                    default:
                        if (patternChars[i] != itemIdChars[i]) {
                            return false;
                        }
                }
            }

            if(checksumIndex != -1) {
                itemIdChars[checksumIndex] = eanChecksum(itemIdChars).charAt(0);
            }
            modifiedItemId = new String(itemIdChars);
        } else {
            return false;
        }

        return true;
    }

    private String eanChecksum(char[] barcode) {
        int even = 0;
        int odd = 0;

        for (int i = 0; i < barcode.length; i++)
        {
            // Digits at even indexes weigh 1 and those at odd indexes weigh 3, which is the EAN-13
            // scheme when the check digit is last. Every character must be a digit, or parseInt
            // throws NumberFormatException.
            if ((i % 2) == 0)
                even += Integer.parseInt(barcode[i] + "");
            else
                odd += Integer.parseInt(barcode[i] + "");
        }

        int finalSum = (3 * odd) + even;

        int checkdigit = 10 - (finalSum % 10);

        // A sum already divisible by 10 gives 10 here, which maps to check digit 0.
        if(checkdigit == 10)
            checkdigit = 0;

        return Integer.toString(checkdigit);
    }

    @Override
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public void setReplaceWith(String value) {
        this.replaceWith = value;
    }
}
