/*
 * Stand-in for com.brirenex.jasperserver.export.modules.BaseImporterModule,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.export.io.ObjectSerializer;
import com.brirenex.jasperserver.export.util.CommandOut;

import org.dom4j.Element;

public abstract class BaseImporterModule {

    protected static final CommandOut commandOut = CommandOut.getInstance();

    private String id;
    protected ImporterModuleContext importContext;
    protected ExecutionContext executionContext;
    protected Element indexElement;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void init(ImporterModuleContext importContext, Element indexElement) {
        this.importContext = importContext;
        this.indexElement = indexElement;
    }

    public abstract List<String> process();

    protected boolean hasParameter(String name) {
        throw new UnsupportedOperationException("BaseImporterModule.hasParameter");
    }

    protected Object deserialize(String parentPath, String fileName, ObjectSerializer serializer) {
        throw new UnsupportedOperationException("BaseImporterModule.deserialize");
    }
}
