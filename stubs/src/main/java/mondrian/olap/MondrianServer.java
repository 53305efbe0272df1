/*
 * Stand-in for mondrian.olap.MondrianServer,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public class MondrianServer {
}
