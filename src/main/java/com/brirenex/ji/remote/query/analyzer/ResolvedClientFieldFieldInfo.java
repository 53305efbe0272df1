/*
 * Wraps a client field as a dependency node. Its id is the client id for identifiable fields,
 * otherwise the field name, and empty when there is no field; dependencies come from the
 * two-argument constructor.
 */
package com.brirenex.ji.remote.query.analyzer;

import com.brirenex.jasperserver.dto.adhoc.query.ClientField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientIdentifiable;

import java.util.List;

public class ResolvedClientFieldFieldInfo extends ResolvedFieldInfo<ClientField> {

    public ResolvedClientFieldFieldInfo(final ClientField field) {
        super(field);
    }

    public ResolvedClientFieldFieldInfo(final ClientField field, List<String> dependencies) {
        super(field, dependencies);
    }

    @Override
    public String getId() {
        if (field().isPresent()) {
            ClientField field = field().get();
            return field instanceof ClientIdentifiable ? (String) ((ClientIdentifiable<?>) field).getId() : field.getName();
        } else {
            return "";
        }
    }
}
