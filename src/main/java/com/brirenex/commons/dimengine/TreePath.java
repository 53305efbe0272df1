package com.brirenex.commons.dimengine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The path of a crosstab node: the member names from the top level down. As a string it reads
 * "/member1/member2"; a slash or percent sign inside a member name is written %2F or %25.
 */
public class TreePath extends ArrayList<String> {

    public static final String SEPARATOR = "/";

    public TreePath() {
    }

    public TreePath(Collection<String> segments) {
        super(segments);
    }

    public TreePath(String path) {
        super(parsePath(path));
    }

    /**
     * @return the member names of a path string
     */
    public static List<String> parsePath(String path) {
        List<String> result = new ArrayList<String>();
        if (path == null) {
            return result;
        }
        String p = path.startsWith(SEPARATOR) ? path.substring(1) : path;
        if (p.length() == 0) {
            return result;
        }
        for (String segment : p.split(SEPARATOR, -1)) {
            result.add(decodeSegment(segment));
        }
        return result;
    }

    /**
     * @return the number of member names in the path string
     */
    public static int getPathLength(String path) {
        return parsePath(path).size();
    }

    public static String encodeSegment(String segment) {
        return segment == null ? "" : segment.replace("%", "%25").replace(SEPARATOR, "%2F");
    }

    public static String decodeSegment(String segment) {
        return segment.replace("%2F", SEPARATOR).replace("%2f", SEPARATOR).replace("%25", "%");
    }

    public TreePath getParentPath() {
        return new TreePath(subList(0, Math.max(0, size() - 1)));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : this) {
            sb.append(SEPARATOR).append(encodeSegment(segment));
        }
        return sb.length() == 0 ? SEPARATOR : sb.toString();
    }
}
