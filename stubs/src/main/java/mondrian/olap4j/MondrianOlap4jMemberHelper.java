/*
 * Stand-in for mondrian.olap4j.MondrianOlap4jMemberHelper,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap4j;

public class MondrianOlap4jMemberHelper {
}
