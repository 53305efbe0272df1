/*
 * Static factories for expand and collapse requests. A query level becomes a LevelExpansion, and a
 * string path is parsed by TreePath.parsePath into a MemberExpansion. Expand and collapse differ
 * only in the flag they pass.
 */
package com.brirenex.ji.adhoc_engine.query.expansion;

import com.google.common.base.Preconditions;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;

public class Expansions {
    public static Expandable expand(QueryLevel level) {
        return new LevelExpansion(true, level);
    }

    public static Expandable expand(String path) {
        // A null path fails here with NullPointerException before any parsing happens.
        Preconditions.checkNotNull(path);
        return new MemberExpansion(true, TreePath.parsePath(path));
    }

    public static Expandable collapse(QueryLevel level) {
        return new LevelExpansion(false, level);
    }

    public static Expandable collapse(String path) {
        Preconditions.checkNotNull(path);
        return new MemberExpansion(false, TreePath.parsePath(path));
    }
}
