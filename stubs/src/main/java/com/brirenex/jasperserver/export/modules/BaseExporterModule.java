/*
 * Stand-in for com.brirenex.jasperserver.export.modules.BaseExporterModule,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.export.io.ObjectSerializer;
import com.brirenex.jasperserver.export.util.CommandOut;

import org.dom4j.Element;

public abstract class BaseExporterModule implements ExporterModule {

    protected static final CommandOut commandOut = CommandOut.getInstance();

    private String id;
    protected ExporterModuleContext exportContext;
    protected ExecutionContext executionContext;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void init(ExporterModuleContext exportContext) {
        this.exportContext = exportContext;
    }

    public boolean toProcess() {
        return isToProcess();
    }

    protected abstract boolean isToProcess();

    protected boolean hasParameter(String name) {
        throw new UnsupportedOperationException("BaseExporterModule.hasParameter");
    }

    protected Element getIndexElement() {
        throw new UnsupportedOperationException("BaseExporterModule.getIndexElement");
    }

    protected void mkdir(String path) {
        throw new UnsupportedOperationException("BaseExporterModule.mkdir");
    }

    protected void serialize(Object object, String parentPath, String fileName, ObjectSerializer serializer) {
        throw new UnsupportedOperationException("BaseExporterModule.serialize");
    }
}
