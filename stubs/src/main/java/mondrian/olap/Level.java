/*
 * Stand-in for mondrian.olap.Level,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public interface Level extends OlapElement {
}
