/*
 * Builds anonymous implementations of the export tool's parameter and module-context interfaces
 * over the values the caller gives, for tests that drive one module at a time. Each getter returns
 * the very object passed in.
 */
package com.brirenex.jasperserver.export.modules;

import com.brirenex.jasperserver.export.Parameters;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * What the export tool hands its modules: the parameters, and the export or import context over a folder.
 */
public class ModuleContexts {

    /** One parameter with its values. */
    public static Parameters parameter(String name, String... values) {
        // getParameterValues ignores the name it is asked for, so every name, even one not listed,
        // gets the same array; each call to getParameterNames starts a new iterator over the
        // single name.
        return new Parameters() {
            public Iterator<String> getParameterNames() {
                return Collections.singletonList(name).iterator();
            }

            public String[] getParameterValues(String parameterName) {
                return values;
            }
        };
    }

    public static ExporterModuleContext exporting(Parameters parameters, Element index, File folder) {
        return new ExporterModuleContext() {
            public Parameters getParameters() {
                return parameters;
            }

            // The caller's own element is returned, so anything a module adds to it lands in the
            // caller's document.
            public Element getModuleIndexElement() {
                return index;
            }

            public File getBaseDirectory() {
                return folder;
            }
        };
    }

    /** Importing with no organization renamed. */
    public static ImporterModuleContext importing(Parameters parameters, File folder) {
        return new ImporterModuleContext() {
            public Parameters getParameters() {
                return parameters;
            }

            public File getBaseDirectory() {
                return folder;
            }

            // The map is immutable; a module that tried to add to it would get
            // UnsupportedOperationException.
            public Map<String, String> getNewGeneratedTenantIds() {
                return Collections.emptyMap();
            }
        };
    }
}
