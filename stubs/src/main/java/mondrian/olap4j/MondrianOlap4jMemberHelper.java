/*
 * Stand-in for mondrian.olap4j.MondrianOlap4jMemberHelper,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap4j;

import org.olap4j.metadata.Member;

public class MondrianOlap4jMemberHelper {

    private static final MondrianOlap4jMemberHelper INSTANCE = new MondrianOlap4jMemberHelper();

    public static MondrianOlap4jMemberHelper getInstance() {
        return INSTANCE;
    }

    /** No measure groups without the OLAP engine. */
    public String getMemberGroup(Member member) {
        return null;
    }
}
