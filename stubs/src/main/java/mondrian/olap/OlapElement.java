/*
 * Stand-in for mondrian.olap.OlapElement,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public interface OlapElement {
}
