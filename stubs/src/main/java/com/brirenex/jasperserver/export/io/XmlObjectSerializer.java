/*
 * Stand-in for the host server's export/import object serializer (com.brirenex.jasperserver.export.io), which
 * these parts plug into: writes beans to XML files and reads them back. Only the types in allowedTypes are read.
 */
package com.brirenex.jasperserver.export.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class XmlObjectSerializer implements ObjectSerializer {

    private final XStream xstream = new XStream(new DomDriver("UTF-8"));

    /**
     * Type name patterns (* within a package, ** below it) that reading may create.
     */
    public void setAllowedTypes(List<String> allowedTypes) {
        xstream.allowTypesByWildcard(allowedTypes.toArray(new String[0]));
    }

    public void write(Object object, OutputStream stream) throws IOException {
        xstream.toXML(object, stream);
    }

    public Object read(InputStream stream) throws IOException {
        return xstream.fromXML(stream);
    }
}
