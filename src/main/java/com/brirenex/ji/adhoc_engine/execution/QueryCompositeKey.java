/*
 * Value key pairing an execution id with a user's qualified name, so the same execution id under
 * two users gives two different keys. equals and hashCode both use the two fields and tolerate
 * nulls. Construction and the name getter are package-private.
 */
package com.brirenex.ji.adhoc_engine.execution;

import java.io.Serializable;

public class QueryCompositeKey implements Serializable {

    private String executionId;
    private String userQualifiedName;

    QueryCompositeKey(String executionId, String userQualifiedName) {
        this.executionId = executionId;
        this.userQualifiedName = userQualifiedName;
    }

    String getUserQualifiedName() {
        return userQualifiedName;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueryCompositeKey)) return false;

        QueryCompositeKey that = (QueryCompositeKey) o;

        if (executionId != null ? !executionId.equals(that.executionId) : that.executionId != null) return false;
        if (userQualifiedName != null ? !userQualifiedName.equals(that.userQualifiedName) : that.userQualifiedName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null field contributes 0, so a key with both fields null hashes to 0, and a key with
        // only an execution id hashes to 31 times that id's hash.
        int result = executionId != null ? executionId.hashCode() : 0;
        result = 31 * result + (userQualifiedName != null ? userQualifiedName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QueryCompositeKey{" +
                "userQualifiedName=" + userQualifiedName +
                ", executionId=" + executionId +
                '}';
    }
}
