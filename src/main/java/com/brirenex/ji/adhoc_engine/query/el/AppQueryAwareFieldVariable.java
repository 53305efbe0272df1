/*
 * Wraps an expression-library Variable so that it can also serve as an application field and as a
 * query field reference. Almost every Variable method forwards to the wrapped delegate, while the
 * owning query and the resolved field are kept in this class. getField resolves the variable's
 * short name against the query on first use and falls back to a DataSourceField named by the full
 * name. The result is cached for later calls.
 */
package com.brirenex.ji.adhoc_engine.query.el;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;

public class AppQueryAwareFieldVariable extends com.brirenex.commons.dataset.expr.Variable implements AppField, SourceFieldRef {

    private AppQuery query;
    private com.brirenex.commons.dataset.expr.Variable delegate;

    private AppField field;
    private boolean isFieldLookupDone = false;

    /**
     * The query must be set before getField is first called, because the lookup reads it directly.
     */
    public AppQueryAwareFieldVariable(com.brirenex.commons.dataset.expr.Variable delegate, AppQuery query) {
        super(delegate.getName(), delegate.getJavaType());
        setQuery(query);
        this.delegate = delegate;
    }

    @Override
    public Expression.ExpressionType getExpressionType() {
        return delegate.getExpressionType();
    }

    @Override
    public ObjectType getObjectType() {
        return delegate.getObjectType();
    }

    @Override
    public String getJavaType() {
        return delegate.getJavaType();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public void setName(String name) {
        delegate.setName(name);
    }

    /**
     * Reports the delegate's Java type as the field type.
     */
    @Override
    public String getType() {
        return delegate.getJavaType();
    }

    /**
     * Always reports that the variable is not a measure.
     */
    @Override
    public boolean isMeasure() {
        return false;
    }

    @Override
    public Expression getValueExpression() {
        return delegate.getValueExpression();
    }

    @Override
    public String getFullName() {
        return delegate.getFullName();
    }

    @Override
    public ExpressionEvaluator getEvaluator() {
        return delegate.getEvaluator();
    }

    @Override
    public com.brirenex.commons.dataset.expr.Variable getParent() {
        return delegate.getParent();
    }

    @Override
    public com.brirenex.commons.dataset.expr.Variable.QuoteType getQuoteType() {
        return delegate.getQuoteType();
    }

    @Override
    public boolean isDefined() {
        return delegate.isDefined();
    }

    @Override
    public Expression getProperty(String property) {
        return delegate.getProperty(property);
    }

    @Override
    public Object getValue() {
        return delegate.getValue();
    }

    @Override
    public String toTranslatedString() {
        return delegate.toTranslatedString();
    }

    @Override
    public AppQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(AppQuery query) {
        this.query = query;
    }

    /**
     * Both branches assign a field, so the lookup runs at most once per instance. Later calls to
     * setQuery or to a renaming method do not refresh the cached field. For example, if the name
     * "amount" is not found in the query, the field becomes a DataSourceField built from
     * getFullName().
     */
    @Override
    public AppField getField() {
        if(field == null && !isFieldLookupDone){
            String queryFieldName = getName();

            AppField appfield = query.findField( queryFieldName );
            if ( appfield != null ) {
                field = appfield;
            } else {
                field = new DataSourceField(getFullName());
            }
            isFieldLookupDone = true;
        }
        return field;
    }

    /**
     * Renaming changes only the delegate's name. A field that has already been resolved stays
     * cached.
     */
    @Override
    public void setReferenceId(String newRefName) {
        delegate.setName(newRefName);
    }

    /**
     * The reference is identified by the full name, while the field lookup in getField uses the
     * short name.
     */
    @Override
    public String getReferenceId() {
        return getFullName();
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void setId(String id) {

    }
}
