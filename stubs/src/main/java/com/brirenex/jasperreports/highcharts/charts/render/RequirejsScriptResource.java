/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.render.RequirejsScriptResource,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.render;

import java.util.List;

public class RequirejsScriptResource extends ScriptResource {

    private boolean classpathResource;
    private String moduleName;
    private String shimExports;
    private List<String> shimDeps;

    public boolean isClasspathResource() {
        return classpathResource;
    }

    public void setClasspathResource(boolean classpathResource) {
        this.classpathResource = classpathResource;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getShimExports() {
        return shimExports;
    }

    public void setShimExports(String shimExports) {
        this.shimExports = shimExports;
    }

    public List<String> getShimDeps() {
        return shimDeps;
    }

    public void setShimDeps(List<String> shimDeps) {
        this.shimDeps = shimDeps;
    }
}
