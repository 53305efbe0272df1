/*
 * Stand-in for org.eigenbase.xom.Parser,
 * the outside OLAP engine. Only the members that the parts call.
 */
package org.eigenbase.xom;

public interface Parser {

    DOMWrapper parse(String xmlString) throws XOMException;
}
