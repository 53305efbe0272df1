/*
 * Stand-in for org.eigenbase.xom.XOMUtil,
 * the outside OLAP engine. Only the members that the parts call.
 */
package org.eigenbase.xom;

public class XOMUtil {
}
