/*
 * Stand-in for mondrian.olap.Util,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public class Util {
}
