/*
 * Builds the data for ad hoc reports over a semantic layer schema. It first decides whether it
 * applies, then collects the requested presentation field ids and maps them to resource ids. It
 * resolves them into one DataSetReference on a single parent dataset, adding the component fields
 * of any calculated fields. Filters become DomainFilter hybrid calculations: a security filter
 * from access grants narrowed to the aliases the reference uses, sub filters split from the
 * original query's filter with prompt parameters replaced by report parameter literals, or one
 * complex filter. Full in-memory loading turns off query grouping and moves sorting and every
 * filter kind to memory, and addFilterCalculations must run before doGroupQuery is tested.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.FieldReference;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.impl.QueryFieldImpl;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.ResourceAccessGrantImpl;
import com.brirenex.commons.semantic.impl.ResourceAccessGrantListImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.ji.adhoc.strategy.calc.DomainFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainDataStrategy extends CommonDomainDataStrategy{
	
	protected static final Log log = LogFactory.getLog(DomainDataStrategy.class);

	/**
	 * Decides whether the single complex filter built in addFilterCalculations is applied in
	 * memory instead of in the query; it stays false until the setter is called.
	 */
	private boolean applyComplexFilterInMemory;
	public DomainDataStrategy() {
		super();
	}

	/**
	 * Valid only for a domain original query with a schema and a semantic layer factory, and only
	 * when isValidDatSset accepts the schema's resources.
	 */
	@Override
	public boolean isValid() {
		return isOriginalQueryADomainQuery() 
		&& getSchema() != null 
		&& getSemanticLayerFactory() != null
		&& isValidDatSset(getSchema());	
	}
	/**
	 * Returns false as soon as any MemoryDataSet resource has a JRQueryDataSet source, unless full
	 * in-memory loading is on, which returns true before the schema is inspected; a null schema or
	 * resource list counts as valid.
	 */
	private boolean isValidDatSset(SchemaImpl schema) {
		if(isLoadEntireDatasetToMemory()){
			return true;
		}
		if(schema != null && schema.getResources() != null){
            for (Object resource : schema.getResources()) {
                if(resource instanceof MemoryDataSet) {
                    if(((MemoryDataSet)resource).getSource() instanceof JRQueryDataSet) {
                        return false;
                    }
                }
            }
        }
		return true;
	}

	@Override
	protected boolean doGroupQuery(AbstractSemanticLayerDataSet ds) {
		// In full in-memory mode grouping is never pushed into the query, and the superclass
		// decision is not consulted at all.
		return !isLoadEntireDatasetToMemory() && super.doGroupQuery(ds);
	}

	@Override
	protected boolean isSortInMemoryRequired() {
		// Loading everything into memory forces in-memory sorting whatever the superclass decides.
		return isLoadEntireDatasetToMemory() ||  super.isSortInMemoryRequired();
	}

	@Override
	protected AbstractSemanticLayerDataSet getBaseQueryDataSet() throws Exception {
		Set<String> queryFields;
		// In full in-memory mode every non-calculated ad hoc field is requested, except fields
		// whose udds_mapping marks them as discriminators, raw values or measures; unmapped fields
		// and other mapping types are kept.
		if (isLoadEntireDatasetToMemory()) {
			queryFields = new LinkedHashSet<String>();
			for (AdhocField f : getAdhocData().getFieldList()) {
				if (f.isCalculated()) continue;

				String uddsMapping = f.getProperty("udds_mapping");
				if (uddsMapping != null) {
					// valueOf throws IllegalArgumentException for a mapping string that is not a
					// constant name, which aborts building the base query.
					AdhocDDSField.MappingType type = AdhocDDSField.MappingType.valueOf(uddsMapping);
					switch (type) {
						case COLUMN_DISCRIMINATOR:
						case ROW_DISCRIMINATOR:
						case COLUMN_RAW_VALUE:
						case ROW_RAW_VALUE:
						case MEASURE:
							// This continue belongs to the enclosing for loop, so the field is
							// skipped entirely rather than just leaving the switch.
							continue;
						default:
							break;
					}
				}
				queryFields.add(f.getName());
			}
		} else {
			// The set returned here is the one that receives the filter variables and loses the
			// calculated fields in the steps below.
			queryFields = getState().getFieldNamesUsed();
		}
		
		//add fields used by expressions in filters
		initSubFilterList();
		ExpressionEvaluator fee = getAdhocData().getFieldExpressionEvaluator();
		for (SubFilter subFilter : getState().getSubFilterList()) {
			Expression filter = fee.parseExpression(subFilter.getExpressionString());
			// Expanding metadata calculated fields exposes the columns that domain calculated
			// fields in the filter depend on, so they are queried too.
			Expression filterWithMetadataExpressionsResolved = expandMetadataCalculatedFields(filter);
			//these are all the fields that are required by filters (report parameters excluded)
			for (Variable v : ExpressionEvaluator.getVariables(filterWithMetadataExpressionsResolved)) {
				// Variables that name report parameters are values supplied at run time, not
				// columns, so they are not requested.
				if (! getReportParameters().containsKey(v.getFullName()))
				{
					queryFields.add(v.getFullName());
				}
			}
		}
		
		 //adhoc field ids are only the names, we need to get them down to the resource id level
	    //so, remove the adhoc calculated fields, ensuring that later we instead resolve calulations as ... 
	    //... resource field id's, not as adhoc field id's.
	    Iterator<String> fi = queryFields.iterator();
	    while (fi.hasNext()) {
	      Field f = getAdhocData().findField(fi.next());
	      if (f!=null && f.isCalculated()) fi.remove();
	    }
		
		//convert these into resource ids
		Map<String,String> fieldMap = new LinkedHashMap<String,String>();
		for (String queryFieldId : queryFields) {
			// An id with no matching presentation item maps to null, which resolveDataSet treats
			// as an unavailable field.
			String resourceId = presentationIdToResourceId(queryFieldId);
			fieldMap.put(queryFieldId, resourceId);
		}
		
		//get the dataset...
		return resolveDataSet(getSchema(), fieldMap);
	}

	/**
	 * Only the segment after the last dot is looked up, so "sales.region" resolves item "region";
	 * an IllegalArgumentException from the lookup yields null instead of propagating.
	 */
	protected String presentationIdToResourceId(String fieldId) {
		String[] parts = fieldId.split("\\.");
		String itemId = parts[parts.length-1];
		Item i = null;
		try {
				i = (Item) getSchema().getPresentationObjectById(itemId);
		} catch(IllegalArgumentException e) {
			//presentation id not found
			//i will == null
		}
		
		return i == null ? null : i.getResourceId();
	}

	@Override
	public Expression resolveCalculatedField(Variable var, ExpressionEvaluator eval) {
		// The default also falls back to domain calculated fields when no ad hoc calculation
		// matches.
		return resolveCalculatedField(var, eval, false);
	}
	/**
	 * specify skipDomainCalcFields=true if you are SURE that the variable name is a calc field, and not a field.
	 */
	public Expression resolveCalculatedField(Variable var, ExpressionEvaluator eval, boolean skipDomainCalcFields) {
		//try adhoc calc fields
		Expression adhocExpression = super.resolveCalculatedField(var, eval);
		if (adhocExpression == null && !skipDomainCalcFields) {
			//try domain calc fields
			SemanticLayerField field = null;
			// The casts through Object let the instanceof test and cast compile whatever the
			// static relation between the two types; a resource variable already carrying its
			// field avoids an id lookup.
			if ((Object) var instanceof ResourceVariable) {
				ResourceVariable resourceVar = (ResourceVariable) (Object) var;
				Object obj = resourceVar.getResource();
				if (obj instanceof SemanticLayerField) {
					field = (SemanticLayerField) obj;
				}
			}
			if (field == null) {
				// Otherwise the variable name is treated as a presentation id and mapped to a
				// resource field in the schema.
				String resId = presentationIdToResourceId(var.getName());
				field = (SemanticLayerField) getSchema().getResourceObjectById(resId);
			}
			return field == null ? null : field.getFieldExpression();
		}
		return adhocExpression;
	}
	
	@Override
	public DataSet getRuntimeDataSet() throws Exception{
		// The flag is set before delegating so the superclass run sees it.
		setIgnoreResources(true);
		return super.getRuntimeDataSet();
	}

	/**
	 * Turns presentation-to-resource id pairs into column infos on one dataset reference and
	 * registers each as a query field. All non-constant fields must share one parent dataset,
	 * otherwise IllegalArgumentException is thrown.
	 */
	protected AbstractSemanticLayerDataSet resolveDataSet(SchemaImpl schema, Map<String,String> fieldMap) {
		DataSetReference dsRef = null;
		List<ColumnInfo> fieldList = new ArrayList<ColumnInfo>();
		String dsid = null;
		AbstractSemanticLayerDataSet baseDataSet = null;
		Set<String> fieldResourceIds = new HashSet<String>();
		Set<String> calcFieldRefIds = new HashSet<String>();
		
		for (Map.Entry<String, String> mapEntry : fieldMap.entrySet()) {
			String queryFieldId = mapEntry.getKey();
			String fullResourceId = mapEntry.getValue();
			// The Measures pseudo field is matched case-insensitively and contributes no column.
			if (queryFieldId.equalsIgnoreCase("Measures"))
			{
				continue;
			}
			ColumnInfo cinfo = null;
			
			// A null resource id means the presentation id did not map; the schema's unavailable
			// field is used instead, and its absence is an error.
			if (fullResourceId == null) {
				cinfo = (ColumnInfo) schema.getUnavailableField(queryFieldId);
				if (cinfo == null) {
					throw new IllegalArgumentException("resource id: " + queryFieldId + " does not exist");
				}
				addQueryField(queryFieldId, ((SemanticLayerField) cinfo).getId(), ((SemanticLayerField) cinfo).getType());
			} else {
				SemanticLayerField f = (SemanticLayerField) schema.getResourceObjectById(fullResourceId);
				if (f == null) {
					throw new IllegalArgumentException("resource id: " + fullResourceId + " does not exist");
				}
				// Constant-expression fields are cloned under the full resource id and bind to no
				// parent, so they never set or check dsid.
				if (f.isConstantExpression()) {
					//field with constant expression
					cinfo = (SemanticLayerField) f.clone();
					((SemanticLayerField) cinfo).setId(fullResourceId);
				} else {
					String parentId = f.getParent().getId();
					// The first non-constant field fixes dsid, the base dataset and its reference;
					// every later one is compared against it.
					if (dsid == null) {
						dsid = parentId;
						baseDataSet = (AbstractSemanticLayerDataSet) schema.getResourceObjectById(dsid);
						dsRef = baseDataSet.getReference(); 
					} else {
						//all non-constant fields must share the same parent
						if (!parentId.equals(dsid)) {
							//this should never happen
							throw new IllegalArgumentException("field " + f.getId() + " has a different parent (" + parentId + ") than others in list (" + dsid + ")");
						}
					}
					cinfo = (FieldReference) new FieldReference(f.getId(), f.getId(), true);
					fieldResourceIds.add(f.getId());
					if (f.getFieldExpression() != null) {
						//expression with refs...
						operatorTypeSanity(f);
						
						//the calculation can be nested across calc fields.
						final AbstractSemanticLayerDataSet baseDS = baseDataSet;
						//use calculated field transformer to break the expression down into all component fields
						CalculatedFieldTransformer xform = new CalculatedFieldTransformer(
								baseDS.getExpressionEvaluator(), 
								new CalculatedFieldTransformer.ExpressionLookup() {

									@Override
									public Expression lookupExpression(Variable var) {
										Expression formula = null;
										// Returns the formula of a column in the base dataset;
										// null means the name is unknown there or has no formula.
										SemanticLayerField f = (SemanticLayerField) baseDS.getColumnInfo(var.getFullName());
										if (f != null) {
											formula = f.getFieldExpression();
										}
										return formula;
									}
								}
						);
						// The transformed expression is not used; only the variables gathered
						// while expanding nested calculations, read next, matter.
						xform.get(f.getFieldExpression());
						for (Variable v : xform.getVariables()) {
							calcFieldRefIds.add(v.getFullName());
						}
					}
				}
				// The registered id is the full resource id for constant fields and the field's
				// own id for references.
				addQueryField(queryFieldId, ((SemanticLayerField) cinfo).getId(), f.getType());
			}
			fieldList.add(cinfo);
		}
		// Reached when no non-constant field was requested, for example when only constant fields
		// are present; the fields are carried by a dataset created under the name "null".
		if (dsRef == null) {
			//no field with a parent dataset: use a "null" dataset holding the fields
			AbstractSemanticLayerDataSet nullds = schema.createDataSet("null");
			nullds.setColumnInfoList(fieldList);
			return nullds;
		}
		dsRef.setColumnInfoList(fieldList);
		if (baseDataSet != null) {
			//we're adding the calc fields as references...
			//we needed to resolve calc fields to their underlying base components,
			//but here we skip the ones that are already requested fields.
			calcFieldRefIds.removeAll(fieldResourceIds);
			
		    for (String calcFieldRef : calcFieldRefIds) {
		    	SemanticLayerField f = (SemanticLayerField) baseDataSet.getColumnInfo(calcFieldRef);
		    	// Components not found in the base dataset are skipped rather than failing.
		    	if (f == null) {
		    		//can have references to outside calc fields.
		    		continue;
		    	}
		    	
		    	log.debug("adding calc field ref with id " + f.getId());
		    	// A clone is added so the reference gets its own column object instead of the base
		    	// dataset's instance.
		    	dsRef.addColumnInfo((ColumnInfo)f.clone());
		    	addQueryField(f.getId(), f.getType());
		    }
		}			
		return dsRef;
	}

	@Override
	protected MemoryDataSet createMemoryDataSetFromSource(
			AbstractSemanticLayerDataSet sourceDS) {
		// Memory datasets are returned unchanged; any other source is cast to DataSetReference, so
		// other types fail with ClassCastException.
		if (sourceDS instanceof MemoryDataSet) {
			return (MemoryDataSet) sourceDS;
		}
		DataSetReference dsref = (DataSetReference) sourceDS;
		// Grants are cleared and report parameter values supplied before references are resolved
		// into the dataset that the superclass loads.
		dsref.setResourceGrants(null);
		dsref.setParameterValues(getReportParameters());
		AbstractSemanticLayerDataSet resultDS = dsref.resolveReferences();
		return super.createMemoryDataSetFromSource(resultDS);
	}

	@Override
	protected void addFilterCalculations(AbstractSemanticLayerDataSet queryDS, boolean withParams) throws Exception {
		// Only dataset references receive filter calculations; other datasets return with nothing
		// added.
		if (!(queryDS instanceof DataSetReference)) return;
		// The group-query decision depends on the filters added here, so testing it first is
		// refused.
		if (doGroupQueryTested){
			throw new RuntimeException("make sure you call addFilterCalculations() before testing doGroupQuery()");
		}
		ExpressionEvaluator eval = getAdhocData().getFieldExpressionEvaluator();
		
		// The security filter is applied in memory or in the query according to the security flag.
		Expression securityFilter = getSecurityFilter((DataSetReference) queryDS);
		if(securityFilter != null){
			log.debug("security filter in " + (isApplySecurityFilterInMemory()?"memory: ":"query: ") +  securityFilter);
			addHybridCalculation(new DomainFilter(this, eval, queryDS, securityFilter, isApplySecurityFilterInMemory()));
		}

		initSubFilterList();
		List<SubFilter> subFilters = getState().getSubFilterList();

		//when staged, data chooser items that have no prompt are static filters
		if(getDataStrategyControl().isStaged()){
			Iterator<SubFilter> sfi = subFilters.iterator();
			while (sfi.hasNext()) {
				SubFilter sf = sfi.next();
				if (sf.getSource() == SubFilter.Source.DATA_CHOOSER_NO_PROMPT) {
					sfi.remove();
					Expression filterWithMetadataExpressionsResolved = eval.parseExpression(sf.getExpressionString());
					addHybridCalculation(new DomainFilter(this, eval, queryDS, filterWithMetadataExpressionsResolved, false));
				}
			}
		}
		// A complex filter replaces all sub filters with one effective filter, whose placement
		// follows applyComplexFilterInMemory.
		if (getState().getComplexFilter() != null)
		{ 
			Expression filter = getState().getEffectiveFilter(eval, withParams);
			addHybridCalculation(new DomainFilter(this, eval, queryDS, filter, isApplyComplexFilterInMemory()));
			log.debug("complex filter in " + (isApplyComplexFilterInMemory()?"memory: ":"query: ") + filter);
		} else {
			for (SubFilter subfilter : subFilters) {
				
				String filterString;
				// With parameters requested, the parameterized expression is preferred when one
				// exists.
				if (withParams && subfilter.getParameterizedExpressionString() != null) {
					filterString = subfilter.getParameterizedExpressionString();
				} else {
					filterString = subfilter.getExpressionString();
				}
				
				Expression filterWithMetadataExpressionsResolved = eval.parseExpression(filterString);
	
				boolean inMemory;
				// Data chooser filters follow the query-filter placement flag; every other source
				// follows the dynamic-filter flag.
				switch (subfilter.getSource()) {
					case DATA_CHOOSER_NO_PROMPT:
					case DATA_CHOOSER_PROMPT:
						inMemory = isApplyQueryFilterInMemory();
						break;
					default:
						inMemory = isApplyDynamicFilterInMemory();
				}
	
				addHybridCalculation(new DomainFilter(this, eval, queryDS, filterWithMetadataExpressionsResolved, inMemory));
			}
		}
	}
	public boolean isApplyComplexFilterInMemory() {
		return applyComplexFilterInMemory;
	}
	public void setApplyComplexFilterInMemory(boolean inmem) {
		this.applyComplexFilterInMemory=inmem;
	}
	
	/**
	 * Collects the alias before the dot of each column name; "orders.amount" gives "orders". Null
	 * names and names that do not split into exactly two parts are logged and skipped.
	 */
	private Set<String> getUsedAliases(DataSetReference dsref) {
		Set<String>  dsUsedAliases = new HashSet<String>();
		for(ColumnInfo colInfo : dsref.getFieldList())
		{
			if(colInfo.getName() == null)
			{
				log.warn("null column name");
				continue;
			}
			String[] parts = colInfo.getName().split("\\.");
			if(parts.length != 2)
			{
				log.warn("Column name has more then one dot:" + colInfo.getName());
				continue;
			}
			dsUsedAliases.add(parts[0]);
		}
		return dsUsedAliases;
	}
	
	/**
	 * Rebuilds each grant list with copies of the grants that are forced to join or reference an
	 * alias in use; grants whose parsed expression is null are dropped. Every key is kept, even
	 * when its copied list ends up empty.
	 */
	private Map<String, ResourceAccessGrantList> limitToRequestedFields(DataSetReference dsref, 
			Map<String, ResourceAccessGrantList> accessGrantListMap) {
		Set<String> dsUsedAliases = getUsedAliases(dsref); 
		Map<String, ResourceAccessGrantList> ret = new HashMap<String, ResourceAccessGrantList>();
		for (Map.Entry<String, ResourceAccessGrantList> entry : accessGrantListMap.entrySet())
		{
			ResourceAccessGrantList agList = new ResourceAccessGrantListImpl();
			agList.setId(entry.getValue().getId());
			for (ResourceAccessGrant accessGrant : entry.getValue().getAccessGrants())
			{
				Expression accessGrantExpression = accessGrant.getParsedExpression(dsref.getExpressionEvaluator());
				if (accessGrantExpression == null) continue;
				Set<String> aliasesInFilter = new AbstractSemanticLayerDataSet.DataSetReferenceFinder().getReferences(accessGrantExpression);
				// Example: used aliases {orders} keep a grant referring to orders.region and drop
				// one referring only to customers, unless that one forces a join.
				if (accessGrant.isForceJoin() || CollectionUtils.containsAny(dsUsedAliases, aliasesInFilter))
				{
					ResourceAccessGrant newAccessGrant = new ResourceAccessGrantImpl();
					newAccessGrant.copyFrom(accessGrant);
					agList.getAccessGrants().add(newAccessGrant);
				}
			}
			ret.put(entry.getKey(), agList);
		}
		return ret;
	}
	/**
	 * Returns null when the schema has no security resolver; otherwise the narrowed grant lists
	 * are turned into a filter by the reference's base dataset.
	 */
	protected Expression getSecurityFilter(DataSetReference dsref) {
		SemanticLayerSecurityResolver securityResolver = getSchema().getSecurityResolver();
		if (securityResolver != null) {
			Map<String, ResourceAccessGrantList> agListMap = securityResolver.getRelevantResourceAccessGrantLists();
			agListMap = limitToRequestedFields(dsref, agListMap);
			return dsref.getBaseDataSet().getFilter(agListMap);
		}
		return null;
	}

	@Override
	protected List<SubFilter> getInitialSubFilterList() {
		// Extends the superclass list with one sub filter per AND-ed part of the original query's
		// filter string.
		List<SubFilter>  subFilterList = super.getInitialSubFilterList();
		try {
			QueryImpl origQuery = getOriginalQuery();
			String queryFilterString=null;
			
			if (origQuery != null) {
				queryFilterString = origQuery.getQueryFilterString();
			}
			
			if (queryFilterString != null) {
		        final ExpressionEvaluator evaluator = getSchema().getEvaluator();
		        // Undefined references are only logged; parsing still goes ahead.
		        Set<String> undefinedVariables = evaluator.getUndefinedReferences(queryFilterString);
		        if(undefinedVariables.size() > 0) {
		        	log.warn("found undefined variables: " + undefinedVariables);
		        }
				// The whole filter must parse to an Operator; anything else throws
				// ClassCastException, which is wrapped by the catch below.
				Operator queryFilter = (Operator) evaluator.parseExpression(queryFilterString);
				List<Expression> querySubExprs = evaluator.splitAnd(queryFilter);
				for (Expression subExpr : querySubExprs) {
					// Parts start as COMPLEX, become DATA_CHOOSER_NO_PROMPT when the first operand
					// is a variable, and DATA_CHOOSER_PROMPT when the second operand is a
					// parameter or a range starting with a variable.
					SubFilter.Source source = SubFilter.Source.COMPLEX;
					Operator subOp = null;
					if (subExpr instanceof Operator) {
						subOp = (Operator) subExpr;
					}
					Variable lhs = null;
					if (subOp != null && subOp.getOperand(0) instanceof Variable) {
						lhs = (Variable) subOp.getOperand(0);
					}
					try {
						if (lhs != null) {
							source = SubFilter.Source.DATA_CHOOSER_NO_PROMPT;
							if (subOp.getOperands().size() >= 2) {
								if (subOp.getOperand(1) instanceof ParameterVariable) {
									source = SubFilter.Source.DATA_CHOOSER_PROMPT;
									// The operand is replaced in place, so the stored sub
									// expression carries the literal: a parameter whose report
									// value is 5 becomes the literal 5.
									subOp.getOperands().set(1, replaceVariable(evaluator, (Variable) subOp.getOperand(1)));
								} else if (subOp.getOperand(1) instanceof Range) {
									Range range = (Range) subOp.getOperand(1);
									// Only the range start is checked; the end is then cast to
									// Variable as well.
									if (range.getStart() instanceof Variable) {
										//there should be nothing else in the range any way
										source = SubFilter.Source.DATA_CHOOSER_PROMPT;
										range.setStart(replaceVariable(evaluator, (Variable)range.getStart()));
										range.setEnd(replaceVariable(evaluator, (Variable)range.getEnd()));
									}
								}
							}
						}
					} catch (NoParamVariableFoundException ex) {
						//do not stop process so the query can still be broken into subexpression
						log.debug("initSubFilterList: Skip Param Variable, " + ex.getVariable().getName() + ". The parameter value is not found in ReportParameter");
						continue;
					}
					
					String exprType = null;
					if (lhs != null) {
						// The type comes from the left-hand variable; complex parts have a null
						// type.
						exprType = lhs.getObjectType().toString();
					}
				
					SubFilter subFilter = new SubFilter(source, null, exprType, subExpr);
					subFilterList.add(subFilter);
					if (log.isDebugEnabled()) {
						log.debug("initSubFilterList: " + subFilter);
					}
				}
			}
			return subFilterList;
		} catch (Exception e) {
			throw new RuntimeException("exception initting subfilters", e);
		}
	}

	/**
	 * containsKey distinguishes an absent parameter, which throws, from one present with a null
	 * value, which is passed to getLiteral.
	 */
	protected Expression replaceVariable(ExpressionEvaluator evaluator, Variable paramVar) throws Exception {
		if (!getReportParameters().containsKey(paramVar.getName())) {
			//no param/param value exist
			throw new NoParamVariableFoundException(paramVar);
		}
		
		Object paramValue = getReportParameters().get(paramVar.getName());
		return evaluator.getLiteral(paramValue);
	}
	
	/**
	 * Carries the variable whose parameter had no value, for logging by getInitialSubFilterList.
	 */
	class NoParamVariableFoundException extends Exception {
		Variable paramVar;
		public NoParamVariableFoundException(Variable paramVar) {
			this.paramVar = paramVar;
		}
		Variable getVariable() {
			return this.paramVar;
		}
	}
	
	@Override
	public QueryImpl getQueryForText(boolean withParams,  boolean isValueQuery) throws Exception {
		// Resources are kept only for a value query in which at least one query field has an
		// expression.
		QueryImpl q = createQuery(withParams);
		//this code basically suppresses resources, unless a value query has field expressions
		boolean leaveResources = false;
		if (isValueQuery)
		{
			for (QueryField qf: q.getQueryFields())
			{
				if ( ((QueryFieldImpl)qf).getExpression() != null )
					leaveResources = true;
			}
		}
		if (!leaveResources)
		{
			// When resources are dropped, each query field's resource id is cleared as well.
			q.setResources(null);
			for (QueryField qf: q.getQueryFields())
			{
				((QueryFieldImpl)qf).setResourceId(null);
			}
		}
		return q;
	}

	@Override
	public boolean isApplyDynamicFilterInMemory() {
		// Full in-memory loading moves dynamic, query and security filters into memory whatever
		// the superclass decides.
		return isLoadEntireDatasetToMemory() || super.isApplyDynamicFilterInMemory();
	}

	@Override
	public boolean isApplyQueryFilterInMemory() {
		return isLoadEntireDatasetToMemory() || super.isApplyQueryFilterInMemory();
	}

	@Override
	public boolean isApplySecurityFilterInMemory() {
		return isLoadEntireDatasetToMemory() || super.isApplySecurityFilterInMemory();
	}
}
