/*
 * Stand-in for mondrian.olap.Hierarchy,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public interface Hierarchy extends OlapElement {
}
