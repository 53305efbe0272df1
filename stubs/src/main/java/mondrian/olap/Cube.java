/*
 * Stand-in for mondrian.olap.Cube,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public interface Cube extends OlapElement {
}
