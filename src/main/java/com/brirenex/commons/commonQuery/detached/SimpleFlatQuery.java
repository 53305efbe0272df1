/*
 * Holds a query's fields and groups, and can only be built through Builder because the constructor
 * is private. Builder copies each list it is given; getQuery passes those copies to the query,
 * which hands them out only as read-only views.
 */
package com.brirenex.commons.commonQuery.detached;

import com.brirenex.commons.commonQuery.CommonGroup;
import com.brirenex.commons.commonQuery.CommonQueryField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A flat query kept apart from any data source: its fields (details, then aggregates) and groups.
 */
public class SimpleFlatQuery implements Serializable {

    private final List<CommonQueryField<String>> fields;
    private final List<CommonGroup<String>> groups;

    private SimpleFlatQuery(List<CommonQueryField<String>> fields, List<CommonGroup<String>> groups) {
        this.fields = fields;
        this.groups = groups;
    }

    public List<CommonQueryField<String>> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public List<CommonGroup<String>> getGroups() {
        return Collections.unmodifiableList(groups);
    }

    /**
     * Collects the parts of a query; null lists count as empty.
     */
    public static class Builder {
        private List<CommonQueryField<String>> fields = new ArrayList<CommonQueryField<String>>();
        private List<CommonGroup<String>> groups = new ArrayList<CommonGroup<String>>();

        public Builder setFields(List<CommonQueryField<String>> fields) {
            // Copying here keeps later changes to the caller's list out of any query built
            // afterwards.
            this.fields = fields == null ? new ArrayList<CommonQueryField<String>>() : new ArrayList<CommonQueryField<String>>(fields);
            return this;
        }

        public Builder setGroups(List<CommonGroup<String>> groups) {
            this.groups = groups == null ? new ArrayList<CommonGroup<String>>() : new ArrayList<CommonGroup<String>>(groups);
            return this;
        }

        /**
         * The query takes the builder's current lists without copying them again, so two getQuery
         * calls with no setter in between give queries over the same list objects; the builder
         * never changes those lists afterwards.
         */
        public SimpleFlatQuery getQuery() {
            return new SimpleFlatQuery(fields, groups);
        }
    }
}
