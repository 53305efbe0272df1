/*
 * Builds ad hoc metadata straight from a semantic-layer domain rather than from a saved view. The
 * constructor resolves the data source, which yields the factory and schema, then registers each
 * report parameter. initQuery turns a domain Query, or a list of item ids plus a filter, into
 * query text and a field list. Names in the filter that are not already fields become evaluator
 * variables when they are report parameters and extra fields otherwise.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.Parameter;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.QueryFieldImpl;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AdhocDomainQueryMetadata extends AdhocTopicMetadata {
	
	private SemanticLayerFactory slFactory;
	private SchemaImpl slSchema;
	private Map<String, ?> reportParameters;
	
    /**
     * reportParameters is assigned before initDatasource reads it. Parameters are set after it, so
     * slSchema is already non-null and the overriding setParameter can copy each variable into the
     * schema's evaluator.
     */
    public AdhocDomainQueryMetadata(AdhocEngineServiceImpl adhocEngine, String datasourceURI, Locale locale, TimeZone timeZone, Map<String, ?> reportParameters) throws Exception{
		super(adhocEngine, locale, timeZone);
		this.reportParameters = reportParameters;
		
		initDatasource(adhocEngine, datasourceURI);
		if (reportParameters != null){
			for (String paramName : reportParameters.keySet()){
				setParameter(new ParameterImpl(paramName, reportParameters.get(paramName)));
			}
		}
		setLocale(locale);
    }
    
    public void initQuery(Collection<String> domainItemIds, String filterString) throws Exception{
    	Query query = createQuery(domainItemIds, filterString);
    	initQuery(query);
    }
    
	/**
	 * setFieldList replaces any existing fields with one per query field, each typed from the
	 * schema item it refers to.
	 */
	public void initQuery(Query query) throws Exception {
		setQueryLanguage("domain");
		
		setQueryText(slFactory.getXMLFromQuery(query));
		
		List<AdhocField> fields = new ArrayList<AdhocField>();
		for (QueryField f : query.getQueryFields()) {
			fields.add(new AdhocField(f.getId(), slSchema.getPresentationObjectJavaTypeById(f.getItemId())));
		}
		setFieldList(fields);
		
		// Suppose the filter references a query field x, a report parameter p and another item y:
		// x is skipped, p is registered as an evaluator variable, and y is added as a field typed
		// from the schema.
		if (query.getQueryFilterString() != null){
			Variable filterVar;
			Expression filter = slSchema.getEvaluator().parseExpression(query.getQueryFilterString());
			for (Iterator<Variable> iterator = ExpressionEvaluator.getVariables(filter).iterator(); iterator.hasNext();) {
				filterVar = iterator.next();
				if (findField(filterVar.getFullName()) == null){
					if (isParameter(filterVar)){
						//add it to the parameter list.
						getFieldExpressionEvaluator().setVariable(filterVar);
						continue;
					}
					addField(new AdhocField(filterVar.getFullName(), slSchema.getPresentationObjectJavaTypeById(filterVar.getName())));
				}
				
			}
		}
	}
	
	/**
	 * Matches the variable's full name against the report parameter keys.
	 */
	protected boolean isParameter(Variable var){
		return reportParameters != null && reportParameters.containsKey(var.getFullName());
	}
	
	/**
	 * Each id may name an item or a group; groups are expanded recursively. No de-duplication is
	 * done. Each query field's id is the item's full id, and the filter is stored unparsed.
	 */
	protected QueryImpl createQuery(Collection<String> domainItemIds, String filterString){
		List<Item> domainItems = new ArrayList<Item>();
		for (String itemId : domainItemIds) {
			addItemOrGroupToList(domainItems, itemId);
		}
		
		QueryImpl query = new QueryImpl();
		List<QueryField> queryFields = new ArrayList<QueryField>();
		query.setQueryFields(queryFields);
		QueryField qf;
		for (Item item : domainItems) {
			qf = new QueryFieldImpl();
			qf.setId(item.getFullId());
			queryFields.add(qf);
		}
		query.setQueryFilterString(filterString);
		return query;
	}

	/**
	 * Hands a copy of the report parameters, or an empty map, to the data source service, leaving
	 * reportParameters itself unchanged. slFactory and slSchema are read back from that same map,
	 * so they stay null unless the service has put them there.
	 */
	public void initDatasource(AdhocEngineService adhocEngine, String datasourceURI) {
		super.initDatasource(adhocEngine, datasourceURI);
		Map<String, ?> params = reportParameters != null ? new HashMap<String, Object>(reportParameters) : new HashMap<String, Object>();
		getDataSourceService().setReportParameterValues(params);
		slFactory = (SemanticLayerFactory) params.get("slFactory");
		slSchema = (SchemaImpl) params.get("slSchema");
	}	

	/**
	 * An unknown id yields no presentation object and adds nothing. A group's direct items are
	 * added before its nested groups, which are walked depth-first.
	 */
	protected void addItemOrGroupToList(List<Item> itemList, String poId){
		PresentationObject po = slSchema.getPresentationObjectById(poId);
		if (po instanceof Item) {
			itemList.add((Item)po);
		} else if (po instanceof ItemGroup) {
			ItemGroup group = (ItemGroup) po;
			List<Item> items = group.getItems();
			if (items != null){
				itemList.addAll(items);
			}
			List<ItemGroup> groups = group.getItemGroups();
			if (groups != null) {
				for (ItemGroup g : groups) {
					addItemOrGroupToList(itemList, g.getId());
				}
			}				
		}		
	}

	/**
	 * After the base class stores and registers the parameter, the same variable is also set on
	 * the schema's evaluator, which parses the domain filter in initQuery. This is skipped until
	 * slSchema is set.
	 */
	@Override
	public void setParameter(Parameter p) {
		super.setParameter(p);
		
		if (slSchema != null){
	    	Variable v = getFieldExpressionEvaluator().getVariable(p.getName());
	    	if (v != null){
	    		slSchema.getEvaluator().setVariable(v);
	    	}
		}
	}
	
}
