/*
 * Stand-in for mondrian.olap.Access,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public enum Access {
    NONE,
    CUSTOM,
    ALL_DIMENSIONS,
    ALL
}
