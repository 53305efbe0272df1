/*
 * Stand-in for mondrian.olap.Connection,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public interface Connection {

    Schema getSchema();

    Role getRole();

    void setRole(Role role);
}
