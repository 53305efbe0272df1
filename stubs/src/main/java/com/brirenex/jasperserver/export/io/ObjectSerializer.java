/*
 * Stand-in for com.brirenex.jasperserver.export.io.ObjectSerializer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ObjectSerializer {

    void write(Object object, OutputStream stream) throws IOException;

    Object read(InputStream stream) throws IOException;
}
