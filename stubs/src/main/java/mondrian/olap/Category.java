/*
 * Stand-in for mondrian.olap.Category,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public class Category {

    public static final int Dimension = 2;
    public static final int Hierarchy = 3;
    public static final int Level = 4;
}
