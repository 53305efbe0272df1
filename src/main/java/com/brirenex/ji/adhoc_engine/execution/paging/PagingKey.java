/*
 * Identifies a cached pager by a string id; equals and hashCode both look only at the id, so two
 * keys with the same id match in hash-based lookups.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PagingKey {
    private String id;

    public PagingKey(){}

    public PagingKey(String id){
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PagingKey)) return false;
        if (obj == this) return true;
        PagingKey target = (PagingKey) obj;

        // The id must be non-null on both keys, since toString is called on it here and in
        // hashCode.
        return new EqualsBuilder()
                .append(getId().toString(), target.getId().toString())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getId().toString())
                .toHashCode();
    }
}
