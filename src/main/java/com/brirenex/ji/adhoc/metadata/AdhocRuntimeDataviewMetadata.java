/*
 * Builds Ad Hoc metadata for a data view at report run time, either from a data view object or
 * from a parsed JasperReports dataset. The dataset constructor copies the fields and the query. It
 * then looks for the semantic layer factory and the domain schema, first among the dataset's
 * parameters and then in the supplied map. If no factory turns up, it hands any report connection
 * to a property getter. resolveFields later adds query fields that calculated expressions
 * reference, and the schema and factory getters each take the first source that is available.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.QueryFieldImpl;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.fill.JRFillParameter;

public class AdhocRuntimeDataviewMetadata extends AdhocDataviewMetadata {

	private ExecutionContext runtimeContext = ExecutionContextImpl.getRuntimeExecutionContext();
	private SchemaImpl dvDomainSchema;
	private SemanticLayerFactory dvSemanticLayerFactory;
	AdhocRuntimeDataviewMetadata(AdhocEngineService adhocEngine,
			AdhocDataView dataView, Locale locale, TimeZone timeZone) {
		super(adhocEngine, dataView, locale, timeZone);
	}
	
	/**
	 * Expects a non-null params map whenever the dataset carries no non-null slFactory value,
	 * because the fallback loop iterates it. Each JR field is wrapped with a null second argument,
	 * and the dataset must be set before getDataset() is read below.
	 */
	AdhocRuntimeDataviewMetadata(AdhocEngineServiceImpl adhocEngine,
			JRDataset parsedQuery, Locale locale, TimeZone timeZone, Map params) {
		super(adhocEngine, locale, timeZone);
		
		setDataset(parsedQuery);
		
		// Convert JR fields into our fields...
		List<AdhocField> adhocFields = new ArrayList<AdhocField>();
		if (parsedQuery.getFields() != null) {
			for (JRField field: parsedQuery.getFields()) {
				adhocFields.add(new AdhocField(field, null));
			}
		}
		setFieldList(adhocFields);
			
		JRQuery query = parsedQuery.getQuery();
		if (query != null) {
			setQueryLanguage(query.getLanguage());
			setQueryText(query.getText());
		}

		createExpressionEvaluator(adhocEngine.getBeanFactory(), adhocEngine.getExpressionEvaluatorBeanName());

		// Look for the semantic layer factory, the domain schema and the report connection
		// among the dataset's own parameters first.
		JRParameter[] dsParams = getDataset().getParameters();
		// Set only when a parameter really holds a factory value; it decides whether the map
		// fallback and the property getter run.
		boolean foundSLFactory = false;
		Map<String, Object> dsParamMap = new HashMap<String, Object>();
		for(JRParameter param : dsParams){
			if(param instanceof JRValueParameter){
				// An slFactory parameter whose value is null is skipped, so the search carries on
				// in the supplied map.
				if(param.getName().equals("slFactory") && ((JRValueParameter) param).getValue() != null){
					foundSLFactory = true;
					dvSemanticLayerFactory =  (SemanticLayerFactory) ((JRValueParameter) param).getValue();
				}else if (param.getName().equals("slSchema") && ((JRValueParameter) param).getValue() != null){
					dvDomainSchema =  (SchemaImpl) ((JRValueParameter) param).getValue();
				}else if(param.getName().equals("REPORT_CONNECTION") && ((JRValueParameter) param).getValue() != null){
					dsParamMap.put(param.getName(), ((JRValueParameter) param).getValue());
				}
			}
		}
		
		// Otherwise fall back to the supplied parameter map.
		if(!foundSLFactory){
		Object obj;
			// Values may be wrapped as fill parameters or as value parameters; anything else
			// leaves obj null and is ignored. A schema found here is kept even if no factory is
			// found.
			for (Object param : params.keySet()) {
				obj =null;
				if(params.get(param) instanceof JRFillParameter){
					obj = ((JRFillParameter) (params.get(param))).getValue();				
				}else if (params.get(param) instanceof JRValueParameter) {
					obj = ((JRValueParameter) (params.get(param))).getValue();
				}
				if (obj!=null && param.equals("slSchema"))
					dvDomainSchema =  (SchemaImpl) obj;
				else if (obj!=null && param.equals("slFactory") && (((JRValueParameter) (params.get(param))).getValue() != null)) {
					dvSemanticLayerFactory =  (SemanticLayerFactory) obj;
					foundSLFactory = true;
				}
				if(obj!=null && param.equals("REPORT_CONNECTION"))
					dsParamMap.put(param.toString(), obj);	
			}
		}
		// Without a semantic layer factory, resolve schema and factory from the report connection.
		if(!(foundSLFactory)){
			// Once the getter is set, getSchema and getSemanticLayerFactory prefer it over any
			// schema taken from parameters, unless a data source service exists.
			dsPropertyGetter = new com.brirenex.ji.adhoc.metadata.DataSourcePropertyGetter(dsParamMap);
		}	
	}

	/**
	 * Reports a domain whatever source supplied the schema.
	 */
	public boolean isDatasourceADomain() {
		return true;
	}
	
	/**
	 * Records the expressions of known fields and adds, as Object-typed fields, any query field
	 * those expressions reference that the field list lacks. Returns true only if at least one
	 * field was added.
	 */
	@Override
	public boolean resolveFields(QueryImpl domainQuery) {
		final Map<String, QueryFieldImpl> queryFieldMap = new HashMap<String, QueryFieldImpl>();
		boolean addedFields = false;
		for (QueryField qf: domainQuery.getQueryFields()) {
			queryFieldMap.put(qf.getId(), (QueryFieldImpl) qf);
		}
		// Resolves a variable to the parsed expression of the query field whose id equals its full
		// name, and returns null if there is no such field or it has no expression.
		CalculatedFieldTransformer calcXform = new CalculatedFieldTransformer(getFieldExpressionEvaluator(), new CalculatedFieldTransformer.ExpressionLookup() {
			public Expression lookupExpression(Variable var) {
				QueryFieldImpl qf = queryFieldMap.get(var.getFullName());
				if (qf != null && qf.getExpression() != null) {
					return getFieldExpressionEvaluator().parseExpression(qf.getExpression());
				}
				return null;
			}
		});
		// First, see what we know...
		for (AdhocField existingField: getFieldList()) {
			QueryFieldImpl qf = queryFieldMap.get(existingField.getId());
			if (qf != null && qf.getExpression() != null) {
				existingField.setExpression(qf.getExpression());
				// The return value is discarded; the call is made for the variables the
				// transformer gathers, which the next loop reads through getVariables.
				calcXform.get(getFieldExpressionEvaluator().parseExpression(qf.getExpression()));
			}
		}
			
		// Now, find variables that may actually be fields...
		for (Variable v: calcXform.getVariables()) {
			String fieldName = v.getFullName();
			QueryFieldImpl qf = queryFieldMap.get(fieldName);
			if (qf == null) {
				// Falls back to the unquoted name, so a quoted variable still matches a query
				// field whose id has no quotes. fieldName keeps whichever form matched.
				fieldName = v.getFullName(Variable.QuoteType.NONE);
				qf = queryFieldMap.get(fieldName);
			}
			// Now, see if it's a field
			if (qf != null) {
				// Fields already in the list are not duplicated, so a second call over the same
				// query adds nothing and returns false.
				if (findField(fieldName) == null) {
					AdhocField f = new AdhocField(fieldName, "java.lang.Object");
					f.setExpression(qf.getExpression());
					setField(f);
					addedFields = true;
				}
			}
			
		}
			
		return addedFields;
	}
	
	@Override
	public SchemaImpl getSchema() {
		// Precedence is the data source service, then the connection-based getter, then the schema
		// taken from parameters.
		if (getDataSourceService() != null) return super.getSchema();
		if (dsPropertyGetter != null)
			return dsPropertyGetter.getSchema();
		return dvDomainSchema;
	}

	@Override
	public SemanticLayerFactory getSemanticLayerFactory() {
		// Follows the same precedence as getSchema.
		if (getDataSourceService() != null) return super.getSemanticLayerFactory();
		if (dsPropertyGetter != null)
			return dsPropertyGetter.getSemanticLayerFactory();
		return dvSemanticLayerFactory;
	}

	
	
}
