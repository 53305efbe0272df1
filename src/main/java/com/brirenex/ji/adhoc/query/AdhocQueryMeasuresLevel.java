/*
 * Wraps a base query level and passes nearly every call through to it. It adds its own measure
 * list, which stays null until setMeasures is called. Sources are read and written on the wrapped
 * level, so changes made through this wrapper show up there as well.
 */
package com.brirenex.ji.adhoc.query;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.BaseQueryLevel;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.QueryMeasuresLevel;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.List;
import java.util.Set;

public class AdhocQueryMeasuresLevel implements QueryMeasuresLevel {

    private BaseQueryLevel baseLevel;
    private List<Field> measures;

    public AdhocQueryMeasuresLevel(BaseQueryLevel baseLevel){
        this.baseLevel = baseLevel;
    }

    public String getName() {
        return baseLevel.getName();
    }

    public Field getField() {
        return baseLevel.getField();
    }

    public String getType() {
        return baseLevel.getType();
    }

    public QueryLevel.Type getLevelType() {
        return baseLevel.getLevelType();
    }

    public boolean isExpanded() {
        return baseLevel.isExpanded();
    }

    public void setExpanded(final boolean b) {

    }

    public String getCategorizerName() {
        return baseLevel.getCategorizerName();
    }

    public String getMask() {
        return baseLevel.getMask();
    }

    public boolean isMeasuresLevel() {
        return baseLevel.isMeasuresLevel();
    }

    public boolean isIncludeAll() {
        return baseLevel.isIncludeAll();
    }

    public int getMaxMembers() {
        return baseLevel.getMaxMembers();
    }

    public List<Field> getMeasures() {
        // Returns the list given to setMeasures as is; it is null if that was never called.
        return measures;
    }

    public void setMeasures(final List<Field> measures) {
        this.measures = measures;
    }

    public void checkSources() {
        baseLevel.checkSources();
    }

    public void setSources(final Set<SourceDescriptor> sources) {
        // The sources are stored on the wrapped level, not in this object.
        baseLevel.setSources(sources);
    }

    public ImmutableSet<SourceDescriptor> getSources() {
        return baseLevel.getSources();
    }
}
