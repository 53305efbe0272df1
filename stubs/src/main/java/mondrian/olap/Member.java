/*
 * Stand-in for mondrian.olap.Member,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public interface Member extends OlapElement {

    Hierarchy getHierarchy();
}
