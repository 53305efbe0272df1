/*
 * Builds a JasperReports data source from a semantic-layer query whose XML text is the report
 * dataset's query. The constructor records an audit event, reads the semantic layer factory and
 * schema from the built-in parameters, and registers each non-null report parameter value as a
 * substitution variable on the schema's evaluator. createDatasource then parses the query,
 * resolves and limits the data set, and wraps it for the report engine. The resolver context it
 * creates is stored in a field, so close and cancelQuery only have something to release once
 * createDatasource has run.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.FieldReference;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.impl.DummyAuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.fill.JRFillParameter;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SemanticLayerQueryExecuter extends JRAbstractQueryExecuter {
    private static final Log log = LogFactory.getLog(SemanticLayerQueryExecuter.class);

    public static final String SEMANTIC_LAYER_SCHEMA = "slSchema";
    public static final String SEMANTIC_LAYER_FACTORY = "slFactory";
    /**
     * Supplied through the SEMANTIC_LAYER_FACTORY parameter; it parses query XML and gives the
     * maximum result row setting.
     */
    private transient SemanticLayerFactory semanticLayerFactory;
    private SchemaImpl schema;
    private DataSourceResolver dsContext;
    private Map parameters;

    /**
     * Shared by every instance; setAuditContext replaces it for all executers created afterwards.
     */
    private static AuditContext auditContext = new DummyAuditContext();

    public static void setAuditContext(AuditContext auditContext) {
        SemanticLayerQueryExecuter.auditContext = auditContext;
    }

    /**
     * Registers a callback for the runReport and adHocEditing event types that records the query
     * text and each parameter not defined by the engine. A skipAudit parameter whose value is
     * Boolean true makes the callback return before any property is added.
     */
    private void audit(final JRDataset dataset, final Map params) {
        auditContext.doInAuditContext(new String[]{"runReport", "adHocEditing"},
                new AuditContext.AuditContextCallbackWithEvent() {
                    public void execute(AuditEvent auditEvent) {
                        if (params.containsKey("skipAudit")) {
                            Object p = ((JRValueParameter) params.get("skipAudit")).getValue();
                            if (p != null && (Boolean) p) return;
                        }
                        auditContext.addPropertyToAuditEvent("domainQuery", dataset.getQuery().getText(), auditEvent);
                        for (Object paramEntry : params.entrySet()) {
                            Map.Entry entry = (Map.Entry) paramEntry;
                            // Entries with a null key or a system-defined parameter are left out;
                            // each kept entry is recorded as a whole map entry under reportParam.
                            if (entry.getKey() != null && !((JRValueParameter) entry.getValue()).isSystemDefined()) {
                                auditContext.addPropertyToAuditEvent("reportParam", paramEntry, auditEvent);
                            }
                        }
                    }
                });
    }


    public SemanticLayerQueryExecuter(JRDataset dataset, Map parameters) throws JRException {
        super(DefaultJasperReportsContext.getInstance(), dataset, parameters);
        // Uses the argument map directly, because the parameters field is assigned only on the
        // next line.
        audit(dataset, parameters);

        this.parameters = parameters;

        // getParameterValue reads from the map passed to the superclass constructor, so both
        // values come from the parameters named by the constants.
        semanticLayerFactory = (SemanticLayerFactory) getParameterValue(SEMANTIC_LAYER_FACTORY);
        schema = (SchemaImpl) getParameterValue(SEMANTIC_LAYER_SCHEMA);


        if (parameters != null) {
            ExpressionEvaluator evaluator = schema.getEvaluator();
            Iterator iter = parameters.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String varName = (String) entry.getKey();
                Object value = entry.getValue();
                // Fill parameters are unwrapped so the evaluator receives the actual parameter
                // value.
                if (value instanceof JRFillParameter) {
                    JRFillParameter jrFillParameter = (JRFillParameter) value;
                    value = jrFillParameter.getValue();
                }
                // Null values are not offered to the evaluator, and a value for which it returns
                // no expression is skipped, so only convertible values become variables.
                Expression expr = value != null ? evaluator.getParameterExpression(value) : null;
                if (expr != null) {
                    log.debug("Setting substitution variable: " + varName + " to " + expr.getClass().getName() + ", " + expr);
                    evaluator.setVariable(new SubstitutionVariable(varName, expr));
                }
            }
        }
    }


    @Override
    public boolean cancelQuery() throws JRException {
        // Releases the services of the context made by createDatasource; before that call
        // dsContext is null and nothing is released.
        if (dsContext != null) // FIXME what about cancel for multithreading?
            dsContext.closeDataSourceServices();
        return false;
    }


    @Override
    public void close() {
        if (dsContext != null) {
            dsContext.closeDataSourceServices();
        }
    }


    @Override
    public JRDataSource createDatasource() throws JRException {
        JRQuery q = dataset.getQuery();

        try {
            // Any exception from parsing, resolving or filtering is caught below and rethrown
            // wrapped in a JRException.
            Query query = semanticLayerFactory.getQueryFromXML(q.getText(), schema);
            List<Item> queryFieldList = query.getPresentationObjects();
            AbstractSemanticLayerDataSet ds = schema.resolveDataSet(queryFieldList);
            if (query.getQueryFilterString() != null) {
                ds.setFilterString(schema.translateFilter(query.getQueryFilterString()));
            }

            // Only a positive configured limit smaller than the data set's own limit is applied:
            // with 1000 configured and 5000 on the data set the limit becomes 1000, while 0 or
            // 10000 leaves 5000 in place.
            int maxRows = semanticLayerFactory.getConfig().getMaxResultSetRows();
            if (maxRows > 0 && maxRows < ds.getMaxRows()) {
                ds.setMaxRows(maxRows);
            }

            // Settings made above on ds come before this call; parameter values are then set on
            // the resolved data set it returns.
            AbstractSemanticLayerDataSet resolvedDataSet = ds.resolveReferences();
            resolvedDataSet.setParameterValues(parameters);
            // Both the original and the resolved data set share this one context, which close and
            // cancelQuery later release.
            dsContext = schema.newContext();
            ds.setDataSourceResolver(dsContext);
            resolvedDataSet.setDataSourceResolver(dsContext);
            // Report fields are named by query field ids; the resolved columns by resource ids.
            Map<String, String> columnNames = new HashMap<String, String>();
            for (ColumnInfo c : ds.getColumnInfoList()) {
                // Only FieldReference columns are mapped, from the column name to its reference
                // id; other columns get no entry.
                if (c instanceof FieldReference) columnNames.put(c.getName(), ((FieldReference) c).getReferenceId());
            }
            return new DataratorJRDataSource(resolvedDataSet, columnNames);
        } catch (Exception e) {
            throw new JRException(e);
        }
    }


    /**
     * Returning null gives no replacement text for a parameter name.
     */
    protected String getParameterReplacement(String parameterName) {
        return null;
    }
}
