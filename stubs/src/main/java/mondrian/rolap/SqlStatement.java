/*
 * Stand-in for mondrian.rolap.SqlStatement,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.rolap;

public class SqlStatement {
}
