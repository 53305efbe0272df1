/*
 * Stand-in for com.brirenex.jasperserver.export.modules.BaseImporterModule,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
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
        this.executionContext = ExecutionContextImpl.getRuntimeExecutionContext();
        this.indexElement = indexElement;
    }

    public abstract List<String> process();

    protected boolean hasParameter(String name) {
        for (Iterator<String> it = importContext.getParameters().getParameterNames(); it.hasNext(); ) {
            if (it.next().equals(name)) {
                return true;
            }
        }
        return false;
    }

    protected Object deserialize(String parentPath, String fileName, ObjectSerializer serializer) {
        File file = new File(new File(importContext.getBaseDirectory(), parentPath), fileName);
        try (InputStream in = new FileInputStream(file)) {
            return serializer.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
