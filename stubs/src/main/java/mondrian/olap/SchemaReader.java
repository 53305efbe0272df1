/*
 * Stand-in for mondrian.olap.SchemaReader,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public class SchemaReader {
}
