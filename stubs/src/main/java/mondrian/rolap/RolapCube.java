/*
 * Stand-in for mondrian.rolap.RolapCube,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.rolap;

public class RolapCube {
}
