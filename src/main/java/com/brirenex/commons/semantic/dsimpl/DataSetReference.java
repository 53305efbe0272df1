/*
 * Acts as a data set defined by pointing at a base data set and overlaying its own fields, filter,
 * row limit, joins and grants. resolveReferences combines the two into a concrete data set of the
 * base's type, and that result is what gets iterated. The base is fetched lazily by referenceId
 * through the resource resolver, and is resolved first when it is a reference itself. When complex
 * joins are declared, the join list is checked and rebuilt as joined references on the base before
 * the copy is made. A dataSetType that differs from the base's type wraps the result in a
 * conversion.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSetReference extends AbstractSemanticLayerDataSet {
	
	private static final Log log = LogFactory.getLog(DataSetReference.class);
	
	public static final String DATA_SET_TYPE = "dataSetRef";

	/**
	 * Cached base; getBaseDataSet fills it from referenceId on first use, or setBaseDataSet sets
	 * it directly.
	 */
	private AbstractSemanticLayerDataSet baseDataSet;
	private String referenceId;
	/**
	 * Target type for a conversion; null, or the same type as the base, means no conversion.
	 */
	private String dataSetType;
	private boolean joinFirst = true;
	/**
	 * Passed to both filter lookups in resolveFilter.
	 */
	private Map resourceGrants;
	
	
	/**
	 * the id of the base data set this reference points to.
	 */
	public String getReferenceId() {
		return referenceId;
	}
	
	
	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}
	

	/**
	 * adds a field reference to the list of fields in this dataset
	 */
	public FieldReference addFieldReference(String fieldId, String referenceId, boolean fieldAvailableFromSecurity){
		// The reference is stored as a column now and swapped for the real base field only when
		// resolveReferences runs.
		FieldReference ref = new FieldReference(fieldId, referenceId, fieldAvailableFromSecurity);
		addColumnInfo(ref);
		return ref;
	}
	
	
	@Override
	public DataSetIterator getIterator() {
		// A reference holds no data itself; callers must iterate the data set returned by
		// resolveReferences.
		throw new IllegalArgumentException ("getIterator() shouldn't get called on a ref");
		
	}

	
	/**
	 * Returns a clone of the base's object with this id, or null when the base has none. Any
	 * object that is not a field is an error. When the clone carries a different id, it is
	 * accepted only if it is a constant expression; it is then bound to the base and renamed to
	 * the requested id.
	 */
	public SemanticLayerField resolveField(String id){
		ResourceObject res = getBaseDataSet().getResourceObjectById(id);
		if (res == null)
			return null;

		if (res instanceof SemanticLayerField){
			SemanticLayerField field = (SemanticLayerField) res;
			field = (SemanticLayerField) field.clone();
			if (!field.getId().equals(id)){
				field.setDataSet(getBaseDataSet());
				if(! field.isConstantExpression())
					throw new IllegalArgumentException("resolved field id '" + field.getId() + "' != '"+id+"', we probably found it at top level");
				field.setId(id);
			}
			return field;
		}
		throw new IllegalArgumentException("expected to get SemanticLayerField, got " + res.getClass().getName());
	}

	
	
	@Override
	public AbstractSemanticLayerDataSet resolveReferences() {
		// Must run before the copy is built, because the joined references it creates are added to
		// the base, and the base's joined list is read further down.
		if (getHasComplexJoins()){
			this.complexJoinSanity();
			this.setJoinedDataSetListFromComplexJoins();  // Attempt to parse the <joinList> elements
		}
			
		// The copy has the base's concrete type, so it can be iterated even though this reference
		// cannot.
		AbstractSemanticLayerDataSet copy = getDataSourceResolver().createDataSet(getBaseDataSet().getDataSetType());
		
		getBaseDataSet().copyQueryInfo(copy);
		
		copy.setMaxRows(resolveMaxRows());

		// This reference's own join info wins over the base's. Whichever is used is a clone, and
		// its complex flag is made to match this reference.
		JoinInfo resolvedJoinInfo = resolveJoinInfo();
		if (resolvedJoinInfo != null)
			if (resolvedJoinInfo.getIsComplexJoin() != this.getHasComplexJoins())
				resolvedJoinInfo.setIsComplexJoin(this.getHasComplexJoins());

		copy.setJoinInfo(resolvedJoinInfo);
		
		copy.setHasComplexJoins(this.getHasComplexJoins());
		copy.setTableRefList(this.getTableRefList());
		
		// A conversion keeps the base's joined list as it is; otherwise the base's list is merged
		// with this reference's joins.
		if (isConversion())
			copy.setJoinedDataSetList(new ArrayList<GenericDataSet>(getBaseDataSet().getJoinedDataSetList()));
		else
			copy.setJoinedDataSetList(resolveJoinList());
		
		if (log.isDebugEnabled()){
			log.debug(" ");
			log.debug(""+"Resolved JoinedDataSetList");
			Iterator it = copy.getJoinedDataSetList().iterator();
			while (it.hasNext()){
				GenericDataSet gds = (GenericDataSet) it.next();
				if (gds.getJoinInfo() != null)
					log.debug(""+gds.getJoinInfo().getAlias() + " - " + gds.getJoinInfo().getToDataSetId());
			}
		log.debug(" ");	
	}		

		// This reference's fields set the copy's columns in order. Each FieldReference is replaced
		// by the base field it names, adjusted by modifyResolvedField; any other field is cloned.
		for (ColumnInfo c : getFieldList()){
			SemanticLayerField f = (SemanticLayerField) c;
			if (f instanceof FieldReference){
				FieldReference fref = ((FieldReference) f);
				f = resolveField(fref.getReferenceId());
				if (f == null)
					throw new IllegalArgumentException("unable to resolve field ref for Id: " + fref.getReferenceId());
				f = fref.modifyResolvedField(f);
				
			} else
			f = (SemanticLayerField) f.clone();
			copy.addColumnInfo(f);
		}
		copy.setFilter(resolveFilter());
		copy.setGroupList(resolveGroupList());
		copy.setSortColumns(resolveSortColumns());
		
		AbstractSemanticLayerDataSet resolvedCopy  = null;
		
		// Each pass resolves the copy, then collects the ids the result references that are
		// neither columns nor parameters. Those base fields are added to the copy as hidden
		// columns (inResultSet false), and the whole copy is resolved again. If the result
		// references a base field 'region' not selected here, the first pass adds 'region'. The
		// second pass finds nothing left and stops. An id the base lacks throws rather than
		// looping.
		for(;;){   // repeat until every field reference can be resolved
			resolvedCopy = copy.resolveReferences();
			// Without complex joins the join references are rebuilt on the result; with them, the
			// result's join info is forced to complex.
			if (!this.getHasComplexJoins()) {
				if(log.isDebugEnabled()) log.debug(this.getAlias() + " -- NOT complexJoin semantics  so do reconstructJoinReferences");
				resolvedCopy.reconstructJoinReference();
			
			} else {
				if(log.isDebugEnabled()) log.debug(this.getAlias() + " -- HAS complexJoin semantics  so do NOT do reconstructJoinReferences");
				if ( ! resolvedCopy.getJoinInfo().getIsComplexJoin() )
					if(log.isDebugEnabled()) log.debug("!!!!!!!!!!!!!!!!   WARNING !  detected incorrect isComplexJoin on JoinInfo for resolved copy " 
							+ resolvedCopy.getId() + "' will force value to '" + true +"'" );
				resolvedCopy.getJoinInfo().setIsComplexJoin(true);
			}
			
			Set<String> unresolvedFieldRefs = resolvedCopy.getFieldReferences();
			unresolvedFieldRefs.removeAll(resolvedCopy.getColumnNames());
			unresolvedFieldRefs.removeAll(getParameterValues().keySet());
			if (unresolvedFieldRefs.size() > 0){
				for (String f : unresolvedFieldRefs){
					SemanticLayerField newField = resolveField(f);
					if (newField == null)
						throw new IllegalArgumentException("unable to resolve field ref for Id: " + f);
					
					newField.setInResultSet(false);
					copy.addColumnInfo(newField);
				}
			} else {
				break;
			}
		} 
		
		copy = resolvedCopy;		
		// For a conversion, the resolved copy becomes the source of a new data set of dataSetType.
		// That new data set takes the generic settings and this reference's joined list.
		if (isConversion()){
			AbstractSemanticLayerDataSet source = copy;
			copy = getDataSourceResolver().createDataSet(dataSetType);
			copy.setSource(source);
			source.copyGenericInfo(copy);
			
			copy.setJoinedDataSetList(this.getJoinedDataSetList());
		}
		return copy;
	}
	
	
	/*  This sanity check makes sure that the various references from the <dataset> 
	 *  to other items in the domain are resolvable.  
	 *  
	 *  
	 *  A <dsRef> is a DataSetReference,
	 *  
	 *  if there is a <tableRef> (tableRefList not empty) 
	 *      check that each tableId is found in the Domain
	 *  
	 *   if there is a <join>
	 *      check that its left and right aliases are declared and in dependency order
	 */
	private void complexJoinSanity() {
		// Does nothing when there are no joins. Every problem is added to one message and thrown
		// together at the end, so a single run reports all the errors.
		List<Join> jList = this.getJoinList();
		if (jList== null || jList.size() <= 0)
			return;
		
		boolean errors = false;
		
		List<TableRef> tList = this.getTableRefList();
		
		StringBuilder sb = new StringBuilder();
		
		if (tList.size() <= 0){
			sb.append("Domain Configuration error:  there is a non-empty <joinList> with "  +jList.size()+ 
					" entries " +
					"but there is no corresponding <tableRefList>.  " +
					"In the <tableRefList> there must be a <tableRef> for every " +
					"table that is referenced in the <joinList>.\n" );
			errors = true;
		}
		
		// Declared names: a tableRef's alias, or its tableId when the alias is blank. Join sides
		// are matched against these names.
		Set<String> tSet = new HashSet<String>();
		for (TableRef t : tList){
			String alias = t.getTableAlias();
			if (alias == null || alias.length() <= 0) 			
				alias = t.getTableId();
			tSet.add(alias);
		}
		
		/*  first validate the "joinList" - check that the "left" and "right" sides if an Join are specified and 
		 * 	that the alias is defined in one of the tableReflist.tableAlias.   This will tell me that the join
		 * 	has at the very least been programmed with acceptable left and right values...
		 */
		for (Join j : jList){				
			String left = j.getLeft();
			if (left == null || left.length() <= 0){
					sb.append("Error <Join> is missing 'left' table Alias.\n");
					errors = true;
			} else {
				if (!tSet.contains(left)) {
					sb.append("Error <join> has specified 'left' table alias='"+left+"', but it has not been declared in a <tableRef>.\n");
					errors = true;
				}
			}

			String right = j.getRight();
			if (right == null || right.length() <= 0){
					sb.append("Error <Join> is missing 'right' table Alias.\n");
					errors = true;
			} else {
				if (!tSet.contains(right)) {
					sb.append("Error <join> has specified 'right' table alias='"+right+"', but it has not been declared in a <tableRef>.\n");
					errors = true;
				}
			}
			
			// A join from a table to itself is rejected.
			if (right != null && right.equals(left)){
				sb.append("Error !  in <join> we've encountered 'left'='"+left+"' which is equal to 'right'='"+right+
						"'.  For <join> 'left' must be different from 'right'.\n");
				errors = true;
			}
		}

		
		/*  second, walk through the joinList and check that the entries are in dependency order:
		 * every 'left' table alias must have been declared before, either as our own alias or as
		 * the 'right' side of an earlier join.
		 */
		Set registeredAliases = new HashSet();
		// The base's alias is known from the start, and each join's right side becomes known after
		// that join. With base alias 'o', the joins o→c then c→a pass. In the reverse order the
		// first entry fails, because 'c' is not yet known.
		String ourAlias = this.getBaseDataSet().getJoinInfo().getAlias();
		registeredAliases.add(ourAlias);
		log.debug(" ccccc  added DataIsland DataSet to registeredList: alias='"+ourAlias+"'");
		
		// 1-based position of the join, shown in the error text.
		int joinSequence = 0;
		boolean joinListOrderErrors = false;
		for (Join j : jList){
			++joinSequence;
			String leftTableAlias = j.getLeft();
			log.debug(" ccccc  checking registeredList for <join> table alias left='"+leftTableAlias+"'");
			
			if (!registeredAliases.contains(leftTableAlias)){
				sb.append("\n\nError ! \n"+
						"in <joinList>, <join> entry "+joinSequence+"\n the left tableAlias='" + leftTableAlias +
				"' has not been previously declared. \n"+
				"The <join>s in the <joinList> must be in tableAlias dependency order with " +
				"all left tables having been previously declared.\n");
				joinListOrderErrors = true;
			}
				
			String rightTableAlias = j.getRight();
			log.debug(" ccccc   adding to registeredList from <join>, joined right='"+rightTableAlias+"'");
			registeredAliases.add(rightTableAlias);
		}

			
		// Order errors also append the base alias and the numbered join list, so the message shows
		// the sequence that was checked.
		if (joinListOrderErrors){
			sb.append("\n<joinInfo tableAlias='"+ourAlias+" />\n");
			sb.append(this.printJoinList(true)+ "\n");
			errors = true;
		}

		
		// Obtain a set of all tableIds from <jdbcTable> and <jdbcQuery> resources
		// and check to see that every table referenced in the <tableRef>s is actually defined in the resources
		
		log.debug("\n\nBEGIN tableId Sanity check");
		Set<String> resourceTableIds = new HashSet<String>();
		
		Object o = this.getBaseDataSet().getResourceResolver();
		log.debug(" getBaseDataSet().getResourceResolver();  RETURNS a '"+ o.getClass().getName()+"'");			

		// Table ids are checked only when the resolver is a SchemaImpl, using the ids of its
		// jdbcTable and jdbcQuery resources. Any other resolver only logs a debug message.
		if (o instanceof SchemaImpl){
		    SchemaImpl s = (SchemaImpl) o;
		    List resources = s.getResources();
		    for (Object r : resources){
		    	if (r instanceof JdbcTableDataSet){
		    		String id= ((JdbcTableDataSet) r).getId();
		    		resourceTableIds.add(id);
		    		log.debug("added tableId='"+id+"' from <jdbcTable>");
		    		
		    	} else if (r instanceof JdbcQueryDataSet){
		    		String id= ((JdbcQueryDataSet) r).getId();
		    		resourceTableIds.add(id);
		    		log.debug("added tableId='"+id+"' from <jdbcQuery>");
		    	}
		    }

		    log.debug("\n\n");
			for (TableRef t : tList){
				String tableId = t.getTableId();
				if (!resourceTableIds.contains(tableId)){
					sb.append("\nError !  There is a <tableRef> with tableId='" + tableId +
							"', but there is NO <jdbcTable> or <jdbcQuery> in <resources> with an id='"+ tableId + "'");
					errors = true;
				}
			}

		
		} else {
			log.debug(" Unexpected:  getBaseDataSet().getResourceResolver() did not return an instance of " +
			"com.brirenex.commons.semantic.impl.SchemaImpl instead we got '"+ o.getClass().getName() + "'");
		}
		
		
		if (errors)
			throw new IllegalArgumentException(sb.toString());
		return;		
	}//~~ end complexJoinSanity()

	
	/**
	 * Rebuilds the base's joined data sets from the join list. The base's existing joined refs are
	 * cleared first, then one JoinedDataSetReference per Join is added in list order. With no
	 * joins the base is left untouched.
	 */
	private void setJoinedDataSetListFromComplexJoins(){
		
		List<Join> joinList = this.getJoinList();
		if(log.isDebugEnabled()) log.debug("id='" + this.getId() + "', alias='" + this.getAlias() +", joinList is of size=" + 
				(joinList==null?"NULL": joinList.size()) );
		if (joinList == null  || joinList.size() <= 0)
		{
			if(log.isDebugEnabled()) log.debug("id='" + this.getId() + "', alias='" + this.getAlias() + "no joinList,  skip joinList processing"); 
			return; // No joinList specified, so skip <joinList> processing
		}
		else{
			this.getBaseDataSet().clearJoinedDataSetRefs();
			
			for (Join join : joinList){

				JoinedDataSetReference jdsr = new JoinedDataSetReference();  
				
				
				jdsr.setHasComplexJoins(true);
				
				jdsr.setJoiningDataSet( this.getBaseDataSet() );
					
				jdsr.setTableRefList( this.getTableRefList() );
					
				JoinInfo  ji = new JoinInfo();
				
				ji.setIsComplexJoin(true);
				ji.setJoinType(join.getType());
				// The right side's alias serves as both the alias and the target id, so the joined
				// reference finds its table by that name.
				ji.setAlias(join.getRight());
				ji.setToDataSetId(join.getRight());

				ji.setJoinExpressionString(join.getExpr());
				
				// The parsed expression is cached on the Join so later calls reuse it. A parse
				// failure is rethrown with the expression text.
				if (join.getParsedExpr() == null)
					if (join.getExpr() != null){
						Expression joinExpr = null;
						try{
							joinExpr = this.getExpressionEvaluator().parseExpression(join.getExpr());
							join.setParsedExpr(joinExpr);
						}
						catch (Exception e) {
							throw new IllegalArgumentException("exception parsing join string '" + join.getExpr() + "'",e);
						}
					}
				ji.setJoinExpression(join.getParsedExpr());
				
				ji.setLeftTableAlias(join.getLeft());
				ji.setRightTableAlias(join.getRight());
				
				jdsr.setJoinInfo(ji);
	
				jdsr.setReferenceId(ji.getToDataSetId());
				
				this.getBaseDataSet().joinDataSet(jdsr);									
			}
		}
	} //~~  end  setJoinedDataSetListFromComplexJoins()
	
	
	
	
	
	private List<SortColumn> resolveSortColumns(){
		//TODO does this need to get handled?
		return getSortList();
	}
	
	

	private List<GroupDefinition> resolveGroupList(){
		//TODO handle groups? 
		return getGroupList();
	}
	
	/**
	 * Cloning lets resolveReferences change the complex flag without touching the join info it
	 * came from.
	 */
	private JoinInfo resolveJoinInfo(){
		JoinInfo ji = getJoinInfo();
		if (ji == null)
			ji = getBaseDataSet().getJoinInfo();
		return ji == null? null: (JoinInfo) ji.clone();
	}
	
	
	/**
	 * The base's joined data sets come first, followed by this reference's own joined data sets,
	 * then each of those resolved.
	 */
	private List<GenericDataSet> resolveJoinList(){
		List<GenericDataSet> baseList= getBaseDataSet().getJoinedDataSetList();
		List<GenericDataSet> thisList = getJoinedDataSetList();
		
		List<GenericDataSet> newList = new ArrayList<GenericDataSet>();
		if (baseList != null && baseList.size() > 0)
			newList.addAll(baseList);
		
		if (thisList != null && thisList.size() > 0){
			newList.addAll(thisList);
			
			int debugCount = 0;
			
			for (GenericDataSet ds : thisList){
				
  			    AbstractSemanticLayerDataSet resolvedDataSet = ((AbstractSemanticLayerDataSet)ds).resolveReferences();
				newList.add(resolvedDataSet);
			}
		}
		return newList;
	}
	
	
	
	
	
	/**
	 * The smaller limit wins: a base of 1000 and a reference of 50 give 50.
	 */
	private int resolveMaxRows(){
		return Math.min(getBaseDataSet().getMaxRows(), super.getMaxRows());
	}
	
	
	/**
	 * Both filters are fetched with the same grants. When both exist they are combined with 'and',
	 * this reference's filter first; otherwise whichever is non-null is returned, or null.
	 */
	private Expression resolveFilter(){
		Expression baseFilter = getBaseDataSet().getFilter(getResourceGrants());
		Expression superFilter = super.getFilter(getResourceGrants());
		if (baseFilter== null)
			return superFilter;
		if (superFilter == null)
			return baseFilter;
		
		return (Expression) getExpressionEvaluator().getOperator("and", new Expression[] {superFilter, baseFilter});		
			
	}


	public AbstractSemanticLayerDataSet getBaseDataSet() {
		// Looks up referenceId on the first call. A base that is itself a DataSetReference is
		// replaced by its resolved form and stored back, so a chain of references is flattened.
		if (baseDataSet == null){
			baseDataSet = (AbstractSemanticLayerDataSet) getResourceResolver().getResourceObjectById(referenceId);
		}
		if (baseDataSet instanceof DataSetReference)
			baseDataSet = baseDataSet.resolveReferences();
	
		return baseDataSet;
	}


	/**
	 * sets the base data set and takes its id as the reference id
	 */
	public void setBaseDataSet(AbstractSemanticLayerDataSet baseDataSet) {
		this.baseDataSet = baseDataSet;
		this.referenceId = baseDataSet.getId();
	}

	/**
	 * no validation for this one.
	 */
	@Override
	public List validate() {
		return null;
	}

	@Override
	@EasyXML.MapToAttribute
	public String getDataSetType() {
		return dataSetType;
	}

	public void setDataSetType(String dataSetType) {
		this.dataSetType = dataSetType;
	}
	
	public boolean isConversion(){
		// Holds only when dataSetType is set and differs from the base's type; in that case the
		// base is loaded.
		return dataSetType != null && !(dataSetType.equals(getBaseDataSet().getDataSetType()));
	}


	public boolean isJoinFirst() {
		return joinFirst;
	}


	public void setJoinFirst(boolean joinFirst) {
		this.joinFirst = joinFirst;
	}


	public Map getResourceGrants() {
		return resourceGrants;
	}


	public void setResourceGrants(Map resourceGrants) {
		this.resourceGrants = resourceGrants;
	}


	/**
	 * The join list as the schema writes it, one join a line, numbered from 1 when asked.
	 */
	public String printJoinList(boolean numbered) {
		StringBuffer sb = new StringBuffer("<joinList>\n");
		int i = 0;
		for (Join j : getJoinList()) {
			// The "n: " prefix counts from 1 and appears only when numbered is true.
			sb.append(numbered ? (++i) + ": " : "");
			sb.append("<join left='" + j.getLeft() + "' right='" + j.getRight() + "' type='" + j.getType()
					+ "' expr='" + j.getExpr() + "'/>\n");
		}
		return sb.append("</joinList>").toString();
	}
}
