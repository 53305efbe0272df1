/*
 * Stand-in for mondrian.olap.Role,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public interface Role {

    enum RollupPolicy {
        FULL,
        PARTIAL,
        HIDDEN
    }
}
