/*
 * Stand-in for mondrian.xmla.XmlaException,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.xmla;

public class XmlaException {
}
