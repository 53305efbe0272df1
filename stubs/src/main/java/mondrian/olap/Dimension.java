/*
 * Stand-in for mondrian.olap.Dimension,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public interface Dimension extends OlapElement {
}
