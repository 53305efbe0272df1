/*
 * Keeps the pieces of semantic layer datasource work together in one serializable object: the
 * Schema and the FileResource held beside it, two datasource sets, a datasource mapping, the
 * SemanticLayerDataSource, an ExecutionContext and the SemanticLayerDataSourceService. Each method
 * only reads or writes its own field, so nothing is checked or derived here, and every field stays
 * null until its setter runs.
 */
package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class SLDatasourceSessionHolder implements Serializable {

    private Schema schema;
    private FileResource schemaResource;
    /**
     * schemaDatasources and selectedDatasources are raw Sets and mappedDatasources is a raw Map,
     * so their element types are fixed only by callers, who must cast what they read.
     */
    private Set schemaDatasources;
    private Set selectedDatasources;
    private Map mappedDatasources;
    private SemanticLayerDataSource slds;
    private ExecutionContext exContext;
    private SemanticLayerDataSourceService service;
    
    
    public Schema getSchema() {
        return schema;
    }
    /**
     * Setters store the reference they are given, null included, and getters return that same
     * object, so a caller's changes to a returned Set or Map are visible through this holder.
     */
    public void setSchema(Schema schema) {
        this.schema = schema;
    }
    public FileResource getSchemaResource() {
        return schemaResource;
    }
    public void setSchemaResource(FileResource schemaResource) {
        this.schemaResource = schemaResource;
    }
    public Set getSchemaDatasources() {
        return schemaDatasources;
    }
    public void setSchemaDatasources(Set schemaDatasources) {
        this.schemaDatasources = schemaDatasources;
    }
    public Set getSelectedDatasources() {
        return selectedDatasources;
    }
    public void setSelectedDatasources(Set selectedDatasources) {
        this.selectedDatasources = selectedDatasources;
    }
    public Map getMappedDatasources() {
        return mappedDatasources;
    }
    public void setMappedDatasources(Map mappedDatasources) {
        this.mappedDatasources = mappedDatasources;
    }
    public SemanticLayerDataSource getSlds() {
        return slds;
    }
    public void setSlds(SemanticLayerDataSource slds) {
        this.slds = slds;
    }
    public ExecutionContext getExContext() {
        return exContext;
    }
    public void setExContext(ExecutionContext exContext) {
        this.exContext = exContext;
    }
    public SemanticLayerDataSourceService getService() {
        return service;
    }
    public void setService(SemanticLayerDataSourceService service) {
        this.service = service;
    }
    

    
}
