/*
 * Stand-in for com.brirenex.jasperserver.export.modules.ExporterModuleContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules;

import java.io.File;

import com.brirenex.jasperserver.export.Parameters;

import org.dom4j.Element;

public interface ExporterModuleContext {

    /**
     * The parameters of the export task.
     */
    Parameters getParameters();

    /**
     * The module's element of the export index.
     */
    Element getModuleIndexElement();

    /**
     * The folder the export is written to.
     */
    File getBaseDirectory();
}
