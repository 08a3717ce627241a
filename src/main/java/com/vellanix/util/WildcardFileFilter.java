package com.vellanix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose name matches the wildcard (see WildcardFilter.match). Folders are accepted,
 * whatever their name, only when recursive is set, so that a caller can walk into them.
 */
public class WildcardFileFilter implements FileFilter {
    private String mstrWildcard;
    private boolean mbRecursive;

    public WildcardFileFilter(String strWildcard, boolean bRecursive) {
        mstrWildcard = strWildcard;
        mbRecursive = bRecursive;
    }

    public boolean accept(File fl) {
        if (fl.isDirectory()) return mbRecursive;
        return WildcardFilter.match(mstrWildcard, fl.getName());
    }
}
