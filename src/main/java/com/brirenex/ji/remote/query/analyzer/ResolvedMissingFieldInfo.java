/*
 * Marks a query field that could not be resolved to a data source field. It keeps only a text form
 * of the client field and never has or reports dependencies.
 */
package com.brirenex.ji.remote.query.analyzer;

import com.google.common.base.Strings;
import com.brirenex.jasperserver.dto.adhoc.query.ClientField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientIdentifiable;

public class ResolvedMissingFieldInfo extends ResolvedDataSourceFieldInfo {
    String fieldRepresentation;

    public ResolvedMissingFieldInfo(ClientField field) {
        // Null makes field() absent, so the inherited getId returns an empty string and
        // addDependency on other fields skips this one.
        super(null);

        if (field instanceof ClientIdentifiable){
            String id = (String) ((ClientIdentifiable) field).getId();
            // A null or empty id falls back to toString, and a null field leaves the text null.
            fieldRepresentation = Strings.isNullOrEmpty(id) ? field.toString() : id;
        } else if(field != null) {
            fieldRepresentation = field.toString();
        }
    }

    public ResolvedMissingFieldInfo(String fieldRepresentation) {
        super(null);
        this.fieldRepresentation = fieldRepresentation;
    }

    public boolean isMissing() {
        return true;
    }

    @Override
    public boolean hasDependencies() {
        return false;
    }

    @Override
    public boolean isDependentOn(ResolvedFieldInfo fieldInfo) {
        return false;
    }

    @Override
    public String toString() {
        return "missing";
    }


}
