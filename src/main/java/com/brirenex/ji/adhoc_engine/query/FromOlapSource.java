/*
 * Describes a cube source: it keeps FromSource's data source name, calculated fields and query
 * binding, and adds the cube name, which validation requires to be non-null.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.ji.adhoc_engine.CalculatedField;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

public class FromOlapSource extends FromSource implements Serializable {

    @NotNull
    private String olapCube;

    public FromOlapSource(String dataSource, String olapCube, AppQuery query) {
        super(dataSource, query);
        this.olapCube = olapCube;
    }

    public FromOlapSource(String dataSource, String olapCube, List<CalculatedField> calculatedFields, AppQuery query) {
        super(dataSource, calculatedFields, query);
        this.olapCube = olapCube;
    }

    public String getOlapCube() {
        return olapCube;
    }

    public void setOlapCube(String olapCube) {
        this.olapCube = olapCube;
    }
}
