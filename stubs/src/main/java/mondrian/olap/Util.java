/*
 * Stand-in for mondrian.olap.Util,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

import java.util.List;

import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;

public class Util {

    public static List<IdentifierSegment> parseIdentifier(String s) {
        return IdentifierNode.parseIdentifier(s).getSegmentList();
    }

    public static RuntimeException newError(String message) {
        return new MondrianException(message);
    }
}
