/*
 * Repository form of a table sort field: a field name and an ascending flag.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.ji.adhoc.AdhocTableSortField;

public class RepoAdhocTableSortField extends AdhocTableSortField 
{
    public RepoAdhocTableSortField() {}

    public RepoAdhocTableSortField(String fieldName, boolean ascending) {
        super(fieldName, ascending);
    }
}
