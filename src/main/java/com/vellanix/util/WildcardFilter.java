package com.vellanix.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts file names matching a wildcard, where * stands for any run of characters (also none)
 * and ? for exactly one. Every other character matches only itself, case-sensitively.
 */
public class WildcardFilter implements FilenameFilter {
    private String mstrWildcard;

    public WildcardFilter(String strWildcard) {
        mstrWildcard = strWildcard;
    }

    public boolean accept(File dir, String strName) {
        return match(mstrWildcard, strName);
    }

    /**
     * True when the whole of strText matches strWildcard. A null text matches like "".
     */
    public static boolean match(String strWildcard, String strText) {
        if (strText == null) strText = "";
        int iWildcard = 0;
        int iText = 0;
        // Position of the last * seen and the text position it is currently made to cover up to.
        int iStar = -1;
        int iStarText = 0;
        while (iText < strText.length()) {
            if (iWildcard < strWildcard.length()
                && (strWildcard.charAt(iWildcard) == '?' || strWildcard.charAt(iWildcard) == strText.charAt(iText))
                && strWildcard.charAt(iWildcard) != '*') {
                iWildcard++;
                iText++;
            } else if (iWildcard < strWildcard.length() && strWildcard.charAt(iWildcard) == '*') {
                iStar = iWildcard++;
                iStarText = iText;
            } else if (iStar >= 0) {
                // Let the last * take one more character and retry from there.
                iWildcard = iStar + 1;
                iText = ++iStarText;
            } else {
                return false;
            }
        }
        while (iWildcard < strWildcard.length() && strWildcard.charAt(iWildcard) == '*') iWildcard++;
        return iWildcard == strWildcard.length();
    }
}
