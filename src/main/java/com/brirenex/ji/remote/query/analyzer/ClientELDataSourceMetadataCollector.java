/*
 * Finds the data source fields an expression uses by walking it with the base visitor and passing
 * each variable's name to the field resolver. The resolver's return value is ignored, so the
 * effect rests on what findField does.
 */
package com.brirenex.ji.remote.query.analyzer;

import com.google.common.base.Optional;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientVariable;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.remote.query.ClientExpressionVisitor;

/**
 * Used to collect used field within EL expression
 *
 */
public class ClientELDataSourceMetadataCollector extends ClientExpressionVisitor<DataSourceField> {

    OnDemandFieldResolver fieldResolver;

    public ClientELDataSourceMetadataCollector(OnDemandFieldResolver fieldResolver) {
        this.fieldResolver = fieldResolver;
    }

    @Override
    public Optional<DataSourceField> visit(ClientVariable variable) {
        fieldResolver.findField(variable.getName());
        // Calls super so that any behavior the base adds for variables still runs; the result is
        // absent.
        return super.visit(variable);
    }
}
