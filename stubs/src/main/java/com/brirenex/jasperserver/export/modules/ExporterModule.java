/*
 * Stand-in for com.brirenex.jasperserver.export.modules.ExporterModule,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules;

public interface ExporterModule {

    String getId();

    void init(ExporterModuleContext exportContext);

    boolean toProcess();

    void process();
}
