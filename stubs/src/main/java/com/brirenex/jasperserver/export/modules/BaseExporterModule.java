/*
 * Stand-in for com.brirenex.jasperserver.export.modules.BaseExporterModule,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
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
        this.executionContext = ExecutionContextImpl.getRuntimeExecutionContext();
    }

    public boolean toProcess() {
        return isToProcess();
    }

    protected abstract boolean isToProcess();

    protected boolean hasParameter(String name) {
        for (Iterator<String> it = exportContext.getParameters().getParameterNames(); it.hasNext(); ) {
            if (it.next().equals(name)) {
                return true;
            }
        }
        return false;
    }

    protected Element getIndexElement() {
        return exportContext.getModuleIndexElement();
    }

    protected void mkdir(String path) {
        new File(exportContext.getBaseDirectory(), path).mkdirs();
    }

    protected void serialize(Object object, String parentPath, String fileName, ObjectSerializer serializer) {
        File file = new File(new File(exportContext.getBaseDirectory(), parentPath), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            serializer.write(object, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
