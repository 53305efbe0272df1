/*
 * Stand-in for org.eigenbase.xom.XOMUtil,
 * the outside OLAP engine. Only the members that the parts call.
 */
package org.eigenbase.xom;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XOMUtil {

    // a parser over the JDK DOM; parse returns the document element
    public static Parser createDefaultParser() throws XOMException {
        return new Parser() {
            public DOMWrapper parse(String xmlString) throws XOMException {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Any document with a DOCTYPE declaration fails to parse here and comes out as
                    // XOMException; XOM's own parser accepts DOCTYPE declarations.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    return new ElementWrapper(factory.newDocumentBuilder()
                            .parse(new InputSource(new StringReader(xmlString))).getDocumentElement());
                } catch (Exception e) {
                    throw new XOMException(e, "Cannot parse XML");
                }
            }
        };
    }

    private static class ElementWrapper implements DOMWrapper {
        private final Element element;

        ElementWrapper(Element element) {
            this.element = element;
        }

        public String getTagName() {
            return element.getTagName();
        }

        public String getAttribute(String attrName) {
            return element.hasAttribute(attrName) ? element.getAttribute(attrName) : null;
        }

        public DOMWrapper[] getElementChildren() {
            List<DOMWrapper> children = new ArrayList<DOMWrapper>();
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    children.add(new ElementWrapper((Element) node));
                }
            }
            return children.toArray(new DOMWrapper[children.size()]);
        }
    }
}
