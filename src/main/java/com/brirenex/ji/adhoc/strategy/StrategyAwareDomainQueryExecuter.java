/*
 * Runs a domain (semantic layer) query for a JasperReports dataset. The dataset query text is
 * parsed as XML against the domain strategy's schema and rebuilt as a flat ad hoc query with
 * groups, result fields and an optional filter. That query is then validated, compiled by the
 * strategy and wrapped as a report data source. Construction records an audit event unless the
 * skipAudit parameter is true. Locale, time zone and row limit come from report parameters,
 * falling back to context holders or no limit. Missing-field failures are turned into
 * IllegalArgumentException messages that list the missing resource ids.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSMissingDataSourceFieldsException;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.impl.DummyAuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.AdhocFlatQuery;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.query.OptimizedQueryFilter;
import com.brirenex.ji.adhoc.query.OptimizedQueryFilterImpl;
import com.brirenex.ji.adhoc.query.QueryValidatorFactory;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class StrategyAwareDomainQueryExecuter extends JRAbstractQueryExecuter {
	private static final Log log = LogFactory.getLog(StrategyAwareDomainQueryExecuter.class);
    private DataSourceResolver dsContext;
    private CommonDomainDataStrategy strategy;
    private CompiledQuery cq;
    private Map parameters;
    /**
     * Static, so one audit context is shared by every instance; it starts as a dummy and is
     * replaced through setAuditContext.
     */
    private static AuditContext auditContext = new DummyAuditContext();


    public static void setAuditContext(AuditContext auditContext) {
        StrategyAwareDomainQueryExecuter.auditContext = auditContext;
    }

    
    /**
     * The event is filed under both RUN_REPORT and AD_HOC_EDITING. Inside the callback a skipAudit
     * parameter whose value is Boolean true suppresses everything. Otherwise the query text is
     * recorded, plus each parameter that has a key and is not system-defined.
     */
    private void audit(final JRDataset dataset, final Map params) {
        auditContext.doInAuditContext(new String[]{
                AuditEventType.RUN_REPORT.toString(),
                AuditEventType.AD_HOC_EDITING.toString()
        }, new AuditContext.AuditContextCallbackWithEvent() {

            public void execute(AuditEvent auditEvent) {
            	if (params.containsKey("skipAudit")) {
            		Object p = ((JRValueParameter)params.get("skipAudit")).getValue();
            		if (p != null && ((Boolean)p).booleanValue()) {
            			return ;
                	}
            	}
            	
                auditContext.addPropertyToAuditEvent("domainQuery", dataset.getQuery().getText(), auditEvent);
                
                for (Object paramEntry: params.entrySet()) {
                    Map.Entry entry = (Map.Entry)paramEntry;
                    if (entry.getKey() != null && !((JRValueParameter)entry.getValue()).isSystemDefined()) {
                        // The whole map entry is recorded, meaning the key together with the
                        // parameter object, not just its value.
                        auditContext.addPropertyToAuditEvent("reportParam", paramEntry, auditEvent);
                    }
                }
            }
        });
    }


	public StrategyAwareDomainQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset, Map parameters) throws JRException {
		super(jasperReportsContext, dataset, parameters);
		// Auditing happens during construction, before the parameters field is assigned and before
		// any query runs.
		audit(dataset, parameters);
		this.parameters = parameters;
		
	}
	
	@Override
	public boolean cancelQuery() throws JRException {
		// Data source services are released, but the call still reports that nothing was
		// cancelled.
		if (dsContext != null) dsContext.closeDataSourceServices();
		return false;
	}

	@Override
	public void close() {
		if (dsContext != null) dsContext.closeDataSourceServices();
	}


	@Override
	public JRDataSource createDatasource() throws JRException {
		try {
			Locale locale = getLocale();
			TimeZone timeZone = getTimeZone();
			
			// The ignore-missing lookup returns null for an absent parameter, and both absent and
			// null become Integer.MAX_VALUE, meaning no effective row cap.
			Integer limit = (Integer)getParameterValue("REPORT_MAX_COUNT", true);
			if(limit ==null){
                limit = Integer.MAX_VALUE;
            }
			AdhocTopicMetadata metadata = null;
			AdhocEngineServiceImpl engine = AdhocEngineServiceImpl.getInstance();
		    metadata = engine.getAdhocMetadataFactory().getTopicMetadata(engine, dataset, locale, timeZone, parameters);

		    // The engine must return a CommonDomainDataStrategy for this metadata, or the cast
		    // fails.
		    strategy = (CommonDomainDataStrategy) engine.getDataStrategy(metadata, (String)null);
		    JRQuery q = dataset.getQuery();
		    Query query = strategy.getSemanticLayerFactory().getQueryFromXML(q.getText(), strategy.getSchema());
		    boolean fieldsAdded = metadata.resolveFields((QueryImpl)query);
		    
		    AdhocFlatQuery dsQuery = new AdhocFlatQuery();
		    // When resolving the query added fields to the metadata, expression argument
		    // validation is skipped for the flat query.
		    dsQuery.setSkipExpressionArgValidation(fieldsAdded);
		    dsQuery.setMaxReturnedRows(limit);
		    // construct the groups
		    List<GroupDefinition> groupList = query.getGroupList();
		    Set<String> groupFields = new HashSet<String>();
		    // Each group column becomes a group, a sort field and a result field, and its name is
		    // remembered so the presentation loop below does not add it twice. Example: groups
		    // region then city give sort fields region then city.
		    if (groupList != null) for (GroupDefinition g: groupList) {
		    	Field fld = metadata.findField(g.getColumnName());
			    groupFields.add(g.getColumnName());
			    dsQuery.addGroup(fld);
		    	dsQuery.addSortField(new AdhocTableSortField(fld.getName(), true));
		    	dsQuery.addResultField(fld);
		    }

		    // construct the fields
		    List<Item> queryFieldList = query.getPresentationObjects();
		    // Presentation items that are not group columns and are found in the metadata become
		    // result fields. Items that are not found are looked up among the schema's unavailable
		    // fields; if present they are added to the metadata, but not as result fields.
		    for (Item item: queryFieldList) {
		    	if (!groupFields.contains(item.getFullId())) {
		        	Field fld = metadata.findField(item.getFullId());
		    		if (fld != null) {
		    			dsQuery.addResultField(fld);
		    		} else {
		                SemanticLayerField f  = strategy.getSchema().getUnavailableField(item.getFullId());
		                if (f != null) metadata.addField(new AdhocField(f.getName(), f.getType()));
		    		}
		    	}
		    }
		    // Detail rows are shown only when there is no grouping.
		    if (groupList == null || groupList.isEmpty()) dsQuery.setShowDetailRows(true);

            // set the filter
		    if (query.getQueryFilterString() != null) {
		    	// The filter string is wrapped as a filter function with id "filter_1" and the
		    	// DYNAMIC source, and its string form becomes the complex filter. Report
		    	// parameters are attached to the query only when there is a filter.
		    	GenericFunction filterFunction = createGenericFilter(metadata, "filter_1", SubFilter.Source.DYNAMIC, query.getQueryFilterString());
		    	addFiltersToQuery(metadata, dsQuery, null, filterFunction.toString());
		    	dsQuery.setParameters(parameters);
		    }
		    
            // Validation runs before compile so that missing fields surface as
            // QueryValidationException, which is handled below.
            QueryValidatorFactory.getInstance().getValidator((AbstractQuery)dsQuery).validate((AbstractQuery)dsQuery, (AdhocMetadata)metadata);
            CompiledQuery cq = strategy.compile((AbstractQuery) dsQuery, parameters);
            DataSet ds = null;
            // Any non-null slSchema value selects the runtime data set; otherwise the working data
            // set is used.
            if(getParameterValue("slSchema", true) != null){
                ds = cq.getRuntimeDataSet();
            } else {
                ds = cq.getWorkingDataSet();
            }

			List<SortColumn> sortList = query.getSortList();
            // The semantic query's sort list is applied only to a WorkingDataSet and is ignored
            // for any other data set type.
            if (sortList != null && ds instanceof WorkingDataSet) {
                WorkingDataSet workingDataSet = (WorkingDataSet) ds;
                workingDataSet.setSortList(sortList);
            }
            return new DataratorJRDataSource(ds);
		    
		} catch (QueryValidationException e) {
			// Only the first validation error is examined. If it is the metadata-fields-not-found
			// code, its first argument is reported as a missing resource id; any other error
			// rethrows the original exception.
			if (e.getErrors() != null && !e.getErrors().getErrors().isEmpty() ) {
				ValidationErrorImpl v = (ValidationErrorImpl) e.getErrors().getErrors().get(0);
				if (v.getErrorCode().equals(QueryExecutionsErrorCode.QUERY_METADATA_FIELDS_NOT_FOUND.getCode())) {
					throw new IllegalArgumentException("resource id(s): " +  v.getErrorArguments()[0].toString() + " does not exist");
				}
			}
			throw e;
		} catch (JSMissingDataSourceFieldsException e) {
			log.debug(e);
			// Missing field names are joined with commas, so fields a and b give "resource id(s):
			// a,b does not exist".
			throw new IllegalArgumentException("resource id(s): " + String.join(",", e.getFields()) + " does not exist");
		} catch (JSException e) { 
			log.debug(e);
			throw e;
		} catch (Exception e) {
			log.debug(e);
			// Any other failure is wrapped in JRException, the checked type createDatasource
			// declares.
			throw new JRException(e);
		}
	}

	/**
	 * An absent or null REPORT_TIME_ZONE falls back to the time zone held for the current context.
	 */
	protected TimeZone getTimeZone() {
        TimeZone timeZone = (TimeZone)getParameterValue("REPORT_TIME_ZONE", true);
        if ( timeZone == null ) {
            timeZone = TimeZoneContextHolder.getTimeZone();
        }
        return timeZone;
    }

    /**
     * An absent or null REPORT_LOCALE falls back to the locale held for the current context.
     */
    protected Locale getLocale() {
        Locale locale = (Locale)getParameterValue("REPORT_LOCALE", true);
        if ( locale == null ) {
            locale = LocaleContextHolder.getLocale();
        }
        return locale;
    }


	/**
	 * The filter function's operands are, in order, the filter id string, the source name string
	 * and the parsed expression. Fields referenced by the expression that the schema lists as
	 * unavailable are then added to the metadata.
	 */
	protected GenericFunction createGenericFilter(AdhocMetadata data, String filterId, SubFilter.Source source, String complexExpressionStr) throws Exception {
		ExpressionEvaluator eval = data.getFieldExpressionEvaluator();
		GenericFunction filterFunction = (GenericFunction) data.getFieldExpressionEvaluator().getExpressionFactory().getFunction("filter");
		filterFunction.addOperand(eval.getString(filterId));
		filterFunction.addOperand(eval.getString(source.toString()));
		Expression exp = eval.parseExpression(complexExpressionStr);
		filterFunction.addOperand(exp);		
		updateMetadata(data, complexExpressionStr);
		return filterFunction;
	}
	
	/**
	 * Each variable named in the filter expression that the schema reports as unavailable is added
	 * to the metadata with that field's name and type.
	 */
	private void updateMetadata(AdhocMetadata data, String filterExp) throws Exception {
		for (String field: ExpressionEvaluator.getVariableReferences(filterExp)) {
	        SemanticLayerField f  = strategy.getSchema().getUnavailableField(field);
	        if (f != null) data.addField(new AdhocField(f.getName(), f.getType()));
		} 
	}

    /**
     * The sub-filter list may be null, as createDatasource passes it. The query must be an
     * AbstractQuery, because it is cast to one to receive the filter.
     */
    protected void addFiltersToQuery(AdhocMetadata data, com.brirenex.commons.query.Query query, List<SubFilter> lst, String complexFilter)
            throws Exception {
        OptimizedQueryFilter qfilter = new OptimizedQueryFilterImpl(data, lst, complexFilter);
        ((AbstractQuery)query).setOptimizedFilter(qfilter);
    }

	@Override
	protected String getParameterReplacement(String parameterName) {
		return null;
	}

}
