/*
 * Stand-in for mondrian.olap.Category,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public class Category {
}
