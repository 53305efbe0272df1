/*
 * Parses a dashboard layout fragment, which may hold several sibling elements with no single root,
 * into layout components. wrapLayoutToXml surrounds the bytes with a layout element, so JAXB can
 * unmarshal them as one LayoutComponents document.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.ji.remote.dashboard.model.LayoutComponent;
import com.brirenex.ji.remote.dashboard.model.LayoutComponents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class LayoutParser {

    public static final String ATTRIBUTE_ID = "data-componentId";
    public static final String ATTRIBUTE_X = "data-x";
    public static final String ATTRIBUTE_Y = "data-y";

    public List<LayoutComponent> parseDashboardLayout(byte[] data) {
        try {
            byte[] wrappedData = wrapLayoutToXml(data);
            // A new JAXB context and unmarshaller are built on each call, so nothing is shared
            // between parses.
            JAXBContext jaxbContext = JAXBContext.newInstance(LayoutComponents.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            LayoutComponents components = (LayoutComponents) unmarshaller.unmarshal(new ByteArrayInputStream(wrappedData));
            return components.getComponents();
        } catch (IOException | JAXBException e) {
            // JAXB and stream failures are rethrown unchecked, so callers never receive a partial
            // list.
            throw new RuntimeException(e);
        }
    }

    protected byte[] wrapLayoutToXml(byte[] data) throws IOException {
        // The extra 20 bytes cover the 8-byte opening tag and the 9-byte closing tag, so the
        // buffer holds the result without growing. Empty input yields just the two tags.
        ByteArrayOutputStream wrappedDataOut = new ByteArrayOutputStream(data.length + 20);
        wrappedDataOut.write("<layout>".getBytes(StandardCharsets.US_ASCII));

        wrappedDataOut.write(data);
        wrappedDataOut.write("</layout>".getBytes(StandardCharsets.US_ASCII));

        return wrappedDataOut.toByteArray();
    }
}
