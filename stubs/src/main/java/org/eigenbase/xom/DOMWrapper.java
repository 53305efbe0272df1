/*
 * Stand-in for org.eigenbase.xom.DOMWrapper,
 * the outside OLAP engine. Only the members that the parts call.
 */
package org.eigenbase.xom;

public class DOMWrapper {
}
