/*
 * Stand-in for com.teldemex.jpivot.mondrian.MondrianModel,
 * the outside OLAP pivot-table library. Only the members that the parts call.
 */
package com.teldemex.jpivot.mondrian;

import java.util.ArrayList;
import java.util.List;

import com.teldemex.jpivot.core.ModelInitializedListener;
import com.teldemex.jpivot.olap.model.OlapModel;

import mondrian.olap.Connection;
import mondrian.olap.SchemaReader;

public class MondrianModel implements OlapModel {

    private final List<ModelInitializedListener> modelInitializedListeners = new ArrayList<ModelInitializedListener>();
    private Connection connection;
    private String currentMdx;

    public void addModelInitializedListener(ModelInitializedListener listener) {
        modelInitializedListeners.add(listener);
    }

    public Connection getConnection() {
        return connection;
    }

    // advised by the OLAP-view audit aspect
    protected void setCurrentMdx(String mdx) {
        currentMdx = mdx;
    }

    public SchemaReader getSchemaReader() {
        throw new UnsupportedOperationException("No OLAP engine is available");
    }
}
