/*
 * Builds metadata from a saved ad hoc data view. The view's URI becomes the report URI, then the
 * inherited initializers load the data source, the "topicJRXML" resource, custom data and the
 * domain query from that view. For "domain" queries, a helper can check non-calculated field names
 * against the domain schema and log any that are missing.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/***
 * 
 * model used by engine to store all information about fields for an Adhoc view or crosstab.
 *
 */
public class AdhocDataviewMetadata extends AdhocTopicMetadata implements Serializable{
		
	public AdhocDataviewMetadata(AdhocEngineServiceImpl adhocEngine, Locale locale, TimeZone timeZone){
		super(adhocEngine, locale, timeZone);
	}
	
	public AdhocDataviewMetadata(AdhocEngineServiceImpl adhocEngine, AdhocDataView dataView, Locale locale, TimeZone timeZone){
		super(adhocEngine, locale, timeZone);
		initFromDataView(adhocEngine, dataView);
	}
	
	/**
	 * Assigns reportURI directly rather than through setReportURI. The later steps each read from
	 * the same dataView.
	 */
	protected void initFromDataView(AdhocEngineServiceImpl adhocEngine, AdhocDataView dataView) {
		//the data view's URI is used as the report URI.
	    reportURI = dataView.getURI();
	    
		initDatasource(adhocEngine, dataView.getDataSource());
		
		initFromJRXML(adhocEngine, dataView, dataView.getResourceLocal("topicJRXML"));
		
		initCustomData(adhocEngine, dataView);
		initDomainQuery(adhocEngine, dataView);
	}
	
	/**
	 * Does nothing unless the query language is "domain" and a schema is available. Each
	 * non-calculated field name is parsed as a variable and its variable name is looked up among
	 * the schema's presentation objects. Misses and parse failures are only logged, so loading
	 * continues.
	 */
	private void checkFieldsWithDomain(){
		if (!"domain".equals(getQueryLanguage())){
			return;
		}
		SchemaImpl schema = getDomainSchema();
		if (schema != null){
			for (AdhocField field : getFieldList()) {
				try{
					if (!field.isCalculated()){
						Variable fieldVar = (Variable) schema.getEvaluator().parseExpression(field.getName());
						Item item = (Item) schema.getPresentationObjectById(fieldVar.getName());
						if (item == null){
							log.error("field '"+field.getName()+"' not found in domain");
						}
					}
				}catch (DomELParsingException e) {
					log.error("exception parsing field name", e);
				}
			}
		}
	}
}
