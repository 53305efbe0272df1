/*
 * Stand-in for mondrian.olap.Schema,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public interface Schema {

    Cube lookupCube(String cube, boolean failIfNotFound);
}
