package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * One visible level of a query axis.
 */
public interface QueryLevel extends ReferenceDescriptor {

    enum Type {
        NORMAL("normal"),
        TOP("top"),
        DETAIL("detail");

        private final String fieldName;

        Type(String fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * @return the prefix of the data set field names that belong to this kind of level
         */
        public String getFieldName() {
            return fieldName;
        }
    }

    String getName();

    Field getField();

    String getType();

    Type getLevelType();

    boolean isExpanded();

    void setExpanded(boolean expanded);

    String getCategorizerName();

    String getMask();

    boolean isMeasuresLevel();

    boolean isIncludeAll();

    int getMaxMembers();

    void checkSources();

    void setSources(Set<SourceDescriptor> sources);

    ImmutableSet<SourceDescriptor> getSources();
}
