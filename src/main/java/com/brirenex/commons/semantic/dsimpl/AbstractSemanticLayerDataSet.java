/*
 * Models a semantic-layer data set (a base data set with joined data sets, fields, filter,
 * grouping, sorting and parameters) and rebuilds it into a data set that can be run.
 * resolveReferences works out which aliases the fields and filter use. It orders those data sets
 * over a graph whose edges come from the joined data sets' join expressions, so that each one
 * connects to an earlier one, and creates a fresh top carrying only the needed joins.
 * reconstructJoinReference can afterwards rewrite each join expression to match that order,
 * starting from the top's saved original expression. Joined data sets take the resource resolver
 * and expression evaluator from their joining data set, so these must be set on the root.
 * Row-level security grants keyed by this data set's id are merged into the filter, and the cache
 * key adds a few chosen parameter values.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.AbstractGenericDataSet;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataSetExpressionEvaluator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.DataSetElement;
import com.brirenex.commons.formula.FieldGroupImpl;
import com.brirenex.commons.semantic.DataSetResource;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.SchemaResourceResolver;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.semantic.graphutil.Edge;
import com.brirenex.commons.semantic.graphutil.Graph;
import com.brirenex.commons.semantic.graphutil.GraphOperations;
import com.brirenex.commons.semantic.graphutil.Node;
import com.brirenex.commons.semantic.graphutil.Path;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.engine.jasperreports.util.UserProfileBuiltInParameterProvider;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sf.jasperreports.engine.JRValueParameter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply getDataSetType, which names the type the data source resolver uses to create
 * the fresh copies built in resolveReferences.
 */
public abstract class AbstractSemanticLayerDataSet extends AbstractGenericDataSet implements GenericDataSet,
      DataSetResource
{
   private static final Log log = LogFactory.getLog(AbstractSemanticLayerDataSet.class);

   /**
    * Passed to the data source resolver to fetch the report data source service; written as an XML
    * attribute and copied onto a rebuilt top.
    */
   private String datasourceId;
   private String id;
   /**
    * Transient, so it is not serialized; a joined data set ignores its own value and reads its
    * joining data set's resolver instead.
    */
   private transient  SchemaResourceResolver resolver;
   /**
    * Filled lazily by getDataSourceResolver when unset, then kept.
    */
   private DataSourceResolver dataSourceResolver;
   private ResourceObject parent;

   /**
    * Used directly only by a data set without a joining data set; joined ones take their joining
    * data set's evaluator.
    */
   private DataSetExpressionEvaluator expressionEvaluator;
   
   /**
    * Join expression of the top chosen by resolveReferences, saved before that top is rebuilt
    * without join info; reconstructJoinReference reads it as the first data set's join condition.
    */
   private Expression originalJoinInfoExpression = null;
   /**
    * Must be set before resolveReferences reaches findMinConnectedPath, which calls it for minimal
    * paths.
    */
   private GraphOperations graphOperations;
   private DataStrategyControl dataStrategyControl;
   
   /**
    * Insertion-ordered; replaced rather than cleared by setParameterValues, so a view handed out
    * earlier keeps showing the old entries.
    */
   private Map<String, Object> parameterValues = new LinkedHashMap<String, Object>();
   /**
    * Kept apart from parameterValues and plays no part in the cache key.
    */
   private Map<String, Class<?>> parameterTypes = new LinkedHashMap<String,Class<?>>();
   /**
    * Field groups added through addElement, each with this data set as its parent element.
    */
   private List<FieldGroupImpl> fieldGroupList = new ArrayList<FieldGroupImpl>();
   
   /**
    * Only parameters with these names are copied into the cache key by getCacheParameterValues;
    * the values of any other parameter leave the key unchanged.
    */
   protected static Set<String> includedParams;
   static {
	   includedParams = new HashSet<String>();
	   includedParams.add("datasourceURI");
       includedParams.add("REPORT_MAX_COUNT");
       includedParams.add(UserProfileBuiltInParameterProvider.Parameter.LOGGED_IN_USER.getName());
   }
   
   public void addColumnInfo(ColumnInfo info)  {
      super.addColumnInfo(info);
   }
   
   @EasyXML.Order(2)
   @EasyXML.MapToAttribute
   public String getDatasourceId() {
      return datasourceId;
   }

   public void setDatasourceId(String id) {
      datasourceId = id;
   }
   

   /**
    * A joined data set asks its joining data set, recursively, so a whole join tree resolves
    * against the root's resolver.
    */
   public SchemaResourceResolver getResourceResolver() {
      if (getJoiningDataSet() != null) return ((AbstractSemanticLayerDataSet)getJoiningDataSet()).getResourceResolver();
      return resolver;
   }
   
   public void setResourceResolver(SchemaResourceResolver r) {
      resolver = r;
   }
   
   /**
    * Depends on getDataSourceResolver, which can fall back to the resource resolver's default.
    */
   protected ReportDataSourceService getDataSourceService() {
      return getDataSourceResolver().getDataSourceService(getDatasourceId());
   }
   
   public void setId(String id) {
      this.id = id;
   }
   
   @EasyXML.Order(1)
   @EasyXML.MapToAttribute
   public String getId() {
      return id;
   }
   
   /**
    * Search order is a field of this data set with that id, then this data set itself when the id
    * equals its alias, then a joined data set with that alias, then the parent's lookup, then the
    * schema resolver's; the first non-null result wins, and null comes back when nothing matches.
    */
   public ResourceObject getResourceObjectById(String id) {
       ResourceObject r =  (ResourceObject)getColumnInfo(id);
       if (r == null) {
           if (id.equals(getAlias())) {
               r = this;
           } else {
               r = (ResourceObject)getJoinedDataSet(id);
           }
       }
       if (r == null && getParent() != null) r = getParent().getResourceObjectById(id); 
       if (r == null && getResourceResolver() != null) r = getResourceResolver().getResourceObjectById(id);
       return r;
   }
   
   /**
    * Tries the whole id first; failing that it splits at the first dot only, so "a.b.c" resolves
    * "a" here and then asks that object for "b.c". An id without a dot, or whose first part is
    * unknown, gives null.
    */
   protected ResourceObject lookupResource(String id) {
      ResourceObject res = getResourceObjectById(id);
      if ( res != null) return res;
      int dot = id.indexOf('.');
      if (dot == -1) return null;
      String firstPart = id.substring(0, dot);
      String secondPart = id.substring(dot+1);
      res = getResourceObjectById(firstPart);
      if (res == null) return null;
      return res.getResourceObjectById(secondPart);
      
   }
   
   public List getResources() {
       return getColumnInfoList();
   }
   
   /**
    * Reads the parent element kept by the superclass; setParent does not change what this returns.
    */
   @Override
   public ResourceObject getParent() {
      return (ResourceObject) getParentElement();
   }
   
   /**
    * Only takes over a resource resolver: a schema resolver parent becomes the resolver, and a
    * data set parent lends its own; any other parent changes nothing and is not stored.
    */
   public void setParent(ResourceObject parent) {
      if (parent instanceof SchemaResourceResolver) setResourceResolver((SchemaResourceResolver)parent);
      else if (parent instanceof AbstractSemanticLayerDataSet) setResourceResolver(((AbstractSemanticLayerDataSet)parent).getResourceResolver());
   }
   
   /**
    * Overrides the superclass setter, so a parent element given here goes only through setParent.
    */
   public void setParentElement(DataSetElement parent) {
      setParent((ResourceObject)parent);
   }
   
   /**
    * Returns a resolved copy rather than the stored source, and null when there is no source. A
    * reference source with no fields first gets one field reference per field of this data set,
    * under the same name, so the copy selects the same columns; those references are added to the
    * stored source itself. The source also takes this data set's data source resolver before
    * resolveReferences runs.
    */
   @EasyXML.MapTo(EasyXML.Mapping.WrappedElement)
   public GenericDataSet getSource() {
      AbstractSemanticLayerDataSet source = (AbstractSemanticLayerDataSet)super.getSource();
      if (source == null) return source;
      if (source instanceof DataSetReference && source.getFieldList().isEmpty()) {
         DataSetReference sourceRef = (DataSetReference) source;
         for (ColumnInfo c: getFieldList()) {
            sourceRef.addFieldReference(c.getName(), c.getName(), true);
         }
      }
      
      source.setDataSourceResolver(getDataSourceResolver());
      source = source.resolveReferences();
      return source;
   }
   
   public void setSource(GenericDataSet sourceDataSet) {
      super.setSource(sourceDataSet);
   }
   
   @EasyXML.Order(1)
   @EasyXML.MapToElement()
   public List<ColumnInfo> getFieldList() {
      return getColumnInfoList();
   }
   
   public void setFieldList(List fieldList) {
      setColumnInfoList(fieldList);
   }

   /**
    * Only a joined data set with a parent gets a dotted path: a parent path "sales" and id
    * "orders" give "sales.orders"; otherwise the id alone is returned.
    */
   public String getPath() {
      if (getJoiningDataSet() != null && getParent() != null) {
          return getParent().getPath() + "." + getId();
      }
      return getId();
   }
   /** The filter for the given dataset-
    * @param resourceGrants default filters to apply to given resources
    */
   public Expression getFilter(Map<String, ResourceAccessGrantList> resourceGrants)  {
        // The security filter goes in front of the inherited base filter under "and"; if either is
        // null the other is returned alone, and null when both are.
        Expression filterWithSecurity = null;
        
        Expression baseFilter = super.getFilter();
        Expression rowLevelSecurityFilter = getRowLevelSecurityFilter(resourceGrants);
        if (baseFilter == null) {
            filterWithSecurity = rowLevelSecurityFilter;
        } else  if (rowLevelSecurityFilter == null){
            filterWithSecurity = baseFilter;
        }  else{
            filterWithSecurity = getExpressionEvaluator().getOperator("and", new Expression[]{rowLevelSecurityFilter, baseFilter}); 
        }   
        log.debug("Final Filter expression : " + filterWithSecurity);
        return filterWithSecurity;
    }
   public void setFilter(Expression filter) {
      super.setFilter(filter);
   }
   
   public void setFilterString(String filter) {
      super.setFilterString(filter);
   }
   
   public void clearFilter() {
      super.clearFilter();
   }

  
   
   /**
    * Nothing is returned when the grant map is null or empty or the path is null, and only grants
    * keyed by this data set's id count. Grants flagged to be or-ed are joined with "or", the rest
    * with "and", and the or group is then and-ed onto the and group. For and-grants A and B and
    * or-grants C and D the result is (A and B and (C or D)), parenthesized as a whole because four
    * grants took part.
    */
   protected Expression getRowLevelSecurityFilter(Map<String, ResourceAccessGrantList> resourceGrants) {
	   log.debug("AbstractSemanticLayerDataSet getRowLevelSecurityFilter");
	   log.debug("AbsSLDS path: " + getPath());
	   Expression result = null;
	   Expression andResult = null;
	   Expression orResult = null;
	   boolean setParens = false;
	   if (resourceGrants != null && !resourceGrants.isEmpty() && getPath() != null) {

	       	// Holds only this data set's id, so the loop below runs at most once.
	       	Set<String> uniqueResourceIds = new HashSet<String>();
	       	// we only care about resources in this star
	       	uniqueResourceIds.add(getId());
	       		       	
	    	int numberOfOrs = 0;
	    	int numberOfAnds = 0;
	       	
	   		Iterator rIt = uniqueResourceIds.iterator();
	   		while(rIt.hasNext()) {
	   		   String resourceId = (String)rIt.next();
	   		   log.debug("Checking grant for resource: "+ resourceId);
	   		   ResourceAccessGrantList grantList = resourceGrants.get(resourceId);
	   		   if (grantList == null) {
	   			   log.debug("No grants for " + resourceId);
	   			   continue;
	   		   }
	   		   Iterator it2 = grantList.getAccessGrants().iterator();
	   		   while(it2.hasNext()) {
	   	           ResourceAccessGrant grant = (ResourceAccessGrant)it2.next();
	   	           Expression expr = grant.getParsedExpression(getExpressionEvaluator());
	   	           // A grant that yields no expression is skipped and not counted.
	   	           if (expr == null) continue;
	   	           log.debug("Adding row level security: "+ expr);
	   	           if (grant.isOrMultipleExpressions()) {
	   	            orResult = addExpression(orResult,"or",expr);	   	               	   	              
	   	               numberOfOrs++;
	   	           }
	   	           else {
	   	               // default to AND logic
	   	            andResult = addExpression(andResult,"and", expr);
	   	               numberOfAnds++;
	   	           }                       
	   	       }
	   	   }      	 
	   	   // With no and-grants the or group becomes the whole result, because addExpression
	   	   // returns its second argument when the first is null.
	   	   result = andResult;
	   	   if (numberOfOrs > 0) {
	   	     	// The or group is parenthesized only when it has two or more terms, so a single
	   	     	// or-grant is joined like an and-grant.
	   	     	if (numberOfOrs > 1) {
	   	     		((Operator) orResult).setParen(true);
	   	     	}   
	   	     	result = addExpression(result,"and", orResult);
	   	   }
	   	   // The whole result is parenthesized once two or more grants took part; with one grant
	   	   // it may be a plain comparison and is left as it is.
	   	   if (numberOfAnds + numberOfOrs > 1) {
	   		  ((Operator) result).setParen(true); 
	   	   }
	   	   log.debug("getRowLevelFilterSecurity: " + result);
	           

	  	   return result;
	   }
	   return null;
	}
   
   /**
    * Joins two expressions with the named operator from this instance's evaluator field; with no
    * original expression the additional one comes back unchanged, which lets callers start folding
    * from null.
    */
   private Expression addExpression(Expression originalExpr, String newOpType, Expression additionalExpr) {
	   if (originalExpr != null) {
	   	  
		   return expressionEvaluator.getOperator(newOpType, new Expression[] { originalExpr, additionalExpr });
	   } else {
		   return additionalExpr;
	   }   
   }

   

   /**
    * Collects the full name of the parent of each variable and substitution variable, which
    * resolveReferences compares against data set aliases; a variable without a parent adds
    * nothing. The result set belongs to the instance and grows across calls, so a fresh finder is
    * made for each expression.
    */
   public static class DataSetReferenceFinder extends ExpressionWalker {
      Set<String> result = new HashSet<String>();
      public Set<String> getReferences(Expression expr) {
         walk(expr);
         return result;
      }
      public void substitution(SubstitutionVariable var) {
    	  log.debug("SubstitutionVariable: " + var.getFullName());
          if (var.getParent() != null) {
              result.add(var.getParent().getFullName());
          }
      }
      public void variable(Variable var) {
    	  log.debug("ResourceVariable: " + var.getFullName());
          if (var.getParent() != null) {
              result.add(var.getParent().getFullName());
          }
      }
      
   }
   
   /**
    * Only the data source id and the resource resolver are carried over; fields, filter and joins
    * come from copyGenericInfo.
    */
   protected void copyQueryInfo(AbstractSemanticLayerDataSet newds) {
      newds.setDatasourceId(getDatasourceId());
      newds.setResourceResolver(getResourceResolver());
   }
   
   public void setResources(List<ResourceObject>resources) {
       // intentionally left blank
   }
   
   /**
    * Builds a new top data set holding only the joins the query needs. Without joined data sets
    * this data set is the top. Otherwise the aliases used by fields and filter select data sets, a
    * join graph orders them so each one connects to an earlier one, and the first in that order
    * becomes the top. The top is rebuilt as a fresh data set carrying this data set's fields,
    * filter and parameters, and every other needed data set is resolved recursively into its join
    * list.
    */
   public AbstractSemanticLayerDataSet resolveReferences() {
       AbstractSemanticLayerDataSet top = null;
       Map<String,GenericDataSet> allDataSets = getDataSetMap();
       // Starts as every data set keyed by alias and is cut down to the used ones below.
       Map<String,GenericDataSet> usedDataSets =  new HashMap<String, GenericDataSet>(allDataSets);	     
       List<GenericDataSet> datasetsAlreadyJoined = new ArrayList<GenericDataSet>();
       // Stays null unless this data set is its own top; only the debug log reads it.
       AbstractSemanticLayerDataSet currTop = top;
       // Get all the dataset	  
       if (getJoinedDataSetList().size() == 0){
			  top = this;
			  currTop = top;
        }
       else {            
            Set<String> usedAliases = new HashSet<String>();
            log.debug("AbstractSemanticLayerDataSet resolveReferences");
            // A field with an expression contributes every alias its expression qualifies
            // variables with; a plain field contributes the name of the joined data set it comes
            // from.
            for (ColumnInfo c : getColumnInfoList()) {
                SemanticLayerField f = (SemanticLayerField)c;
                Expression expr =f.getFieldExpression();
                if (expr != null) {
                    Set<String> refs = new DataSetReferenceFinder().getReferences(expr);
                    usedAliases.addAll(refs);
                } else {
                    String alias = f.getJoinedDataSetName();
                    usedAliases.add(alias);
                }
            }            
            log.debug("used aliases: " + usedAliases);            
            // The inherited filter, without row-level security, adds its aliases too.
            if (super.getFilter() != null) {
                Set<String> refs = new DataSetReferenceFinder().getReferences(super.getFilter());
                usedAliases.addAll(refs);               
            }
            log.debug("used aliases including filter refs: " + usedAliases);            
            // If there are no selected fields, but we still need a base dataset, we can only resolve this with our alias.
            if (usedAliases.isEmpty()) {
                usedAliases.add(getAlias());
            }
            // remove all the datasets aren't being used
            Iterator<String> ki = usedDataSets.keySet().iterator();
            // Keys not among the used aliases are dropped, so a joined data set that nothing
            // references is left out unless a connecting path needs it later.
            while(ki.hasNext()) {
                if (!usedAliases.contains(ki.next())) ki.remove();
            }

            
            // construct graph, add nodes
            Graph graph = new Graph();
            // One node per data set, this one first and then the joined data sets in list order;
            // nodes are looked up later by alias through getNodeByName.
            Node node = new Node(this);
            graph.addNode(node); 
            for (GenericDataSet ds: getJoinedDataSetList()) {	       		
                node = new Node(ds);      		
                graph.addNode(node);	    
            }		       	                            
			// build graph: connect edges dynamically
			buildGraph(graph);
			log.debug("Total number of nodes in graph = " + graph.nodes().size());
			
			// Nodes for the used data sets, which the ordering steps below must link together.
			ArrayList<Node> inputNodes = new ArrayList<Node>();
			for (Iterator<GenericDataSet> ui = usedDataSets.values().iterator(); ui.hasNext();){
				inputNodes.add(graph.getNodeByName(ui.next().getAlias()));
			}
			
			// sort inputNodes in output order
			Collections.sort(inputNodes, new Comparator<Node>(){
				// Sorts ascending by node ordinal before the checks below, which depend on list
				// order.
				public int compare(Node node1, Node node2) {
					return node1.ordinal()-node2.ordinal();
				}
			});				
			
			//check if connected and in order
			if (isConnectedInOrder(inputNodes)) {
				log.debug("All the input datasets are connected in order!");
             // The sorted order is already a valid join order, so it is kept as it is.
             for (Node inputNode: inputNodes){      
              datasetsAlreadyJoined.add((GenericDataSet)inputNode.object());
          }
				
			} else if (isConnected(inputNodes,datasetsAlreadyJoined)){
				// isConnected has filled datasetsAlreadyJoined with an order over the used data
				// sets alone, starting at the subgraph's top node.
				log.debug("All the input datasets are connected, but NOT in order!");			
			} else {
				// Data sets outside the used set are needed to link the used ones; the minimal
				// paths bring them in, so the query can join more data sets than the fields
				// reference.
				log.debug("Input datasets are not connected!");
				// if not connected, find min path from graph
				long timeFrame = System.currentTimeMillis();
				findMinConnectedPath(graph, inputNodes, datasetsAlreadyJoined);	
				log.debug("FOUND MIN CONNECTED PATH TOOK " + (System.currentTimeMillis()-timeFrame) + " ms");
			}
			
			// set the top datasets
			log.debug("START recreating usedDataSets:");
			// Rebuilt in join order, now including any connecting data sets that the path search
			// added.
			usedDataSets.clear();			
			for (GenericDataSet joinedDataset: datasetsAlreadyJoined) {
				usedDataSets.put(joinedDataset.getAlias(), joinedDataset);
				log.debug("Output DataSet = " + joinedDataset.getAlias());
			}		
			log.debug("END recreating usedDataSets");
			
			// The first data set in join order becomes the top; its join expression is saved
			// because the rebuilt top drops its join info.
			top = (AbstractSemanticLayerDataSet)datasetsAlreadyJoined.get(0);
			log.debug("ASSIGN NEW TOP = " + top.getAlias());
			originalJoinInfoExpression = top.getJoinInfo().getJoinExpression();
           
       }
       if (top == null) {
    	   throw new RuntimeException("unexpected top == null condition");
       }

       // A joined top is resolved on its own first. When the result is the same object, as when
       // the top is this data set, a fresh data set of the top's type is created, and the copy
       // steps below write into it rather than into the top.
       AbstractSemanticLayerDataSet newTop = top;
       if (top != this) {
           newTop = newTop.resolveReferences();
       }
        if (top == newTop) {
            // we're dealing with top==this, so create a new datasource in base member

            newTop = getDataSourceResolver().createDataSet(top.getDataSetType());             
        } 
        // Data source id and resolver come from the top, while fields, filter, grouping, sorting
        // and parameters come from this data set, so the new top carries this data set's query.
        top.copyQueryInfo(newTop);
        copyGenericInfo(newTop); // copy generic stuff to new top
        // When another data set is the top, the copy must not look joined: it gets no joining data
        // set and no join info, keeps the top's alias so that join expressions still name it, and
        // uses this data set's data source id. setAlias creates a fresh join info to hold the
        // alias.
        if (top != this) {
	        // we are not using this as the top, so assign the new characteristics
        	newTop.setJoiningDataSet(null);
        	newTop.setJoinInfo(null);
        	
	        newTop.setAlias(top.getAlias());
	        newTop.setDatasourceId(getDatasourceId());
        }

        // refactor join list to be resolved.
        
        List<GenericDataSet> joinList = new ArrayList<GenericDataSet>();
        // Each non-top data set in join order is matched to this data set's joined list by alias
        // and resolved recursively; the resolved copies keep their join info for
        // reconstructJoinReference to rewrite.
        if (datasetsAlreadyJoined.size() > 0){
			for (GenericDataSet ds: datasetsAlreadyJoined) {
                if (ds.getAlias().equals(top.getAlias())) continue; // we don't resolve top in joinList
                GenericDataSet joinDS = getJoinDataSet(ds.getAlias(),getJoinedDataSetList());
                // The only graph node missing from the joined list is this data set itself,
                // reached when the order runs through it while another data set is the top; a
                // fresh copy of this data set then takes its place in the join list.
                if (joinDS == null) {               	
                    // we are probably the top, allow join of "this" into the joinList
                    if (ds.getAlias().equals(getAlias())) {
                        // add a current node replacement 
                        AbstractSemanticLayerDataSet newDS = getDataSourceResolver().createDataSet(getDataSetType()); 
                        copyQueryInfo(newDS);
                        copyGenericInfo(newDS);
                        joinDS = newDS;
                    }
                }
                if(joinDS != null)
                    joinList.add(((AbstractSemanticLayerDataSet)joinDS).resolveReferences());
            }
        }
        else {
			// Used when no join order was computed: each used joined data set other than the top
			// is resolved in list order.
			for (GenericDataSet ds: getJoinedDataSetList()) {
				if (ds.getAlias().equals(top.getAlias())) continue; // we don't resolve top in joinList
				if (usedDataSets.containsKey(ds.getAlias())) {
					joinList.add(((AbstractSemanticLayerDataSet)ds).resolveReferences());
				}
			}
        }
        newTop.setJoinedDataSetList(joinList);
        if (log.isDebugEnabled()) {
            log.debug("tttttttttt  PREVIOUS TOP='"+ (currTop==null ? "NULL" : currTop.getId()) + "'  NEW TOP='"+newTop.getId()+"'");
            StringBuilder sb = new StringBuilder();
            int count=0;
            sb.append("set joinedDataSetList of size='"+joinList.size()+"' on newTop: "+newTop.getId());
            for (GenericDataSet d:joinList) {
                if (d instanceof JoinedDataSetReference) {
                    JoinedDataSetReference ref = (JoinedDataSetReference)d;
                    sb.append("\n"+(++count)+": "+ref.getJoinInfo().toString());
                } else if (d instanceof JdbcTableDataSet) {
                    JdbcTableDataSet ref = (JdbcTableDataSet)d;
                    sb.append("\n"+(++count)+": "+ref.getJoinInfo().toString());
                }
            }
            log.debug(sb.toString());
        }
        // Only a computed join order needs the saved expression, which reconstructJoinReference
        // uses for the first data set's join.
        if (datasetsAlreadyJoined.size() > 0) {
        	newTop.setOriginalJoinInfoExpression(originalJoinInfoExpression);
        }
        return newTop;
   }
   
   /**
    * Returns the alias of a data set, other than this one, that this data set's join expression
    * refers to, or null when there is none.
    */
   public String findJoiningAlias() {
      return new JoinFinder().findJoiningAlias();
   }
   
   /**
    * Inner class, so getJoinInfo and getAlias resolve to the enclosing data set. When the join
    * expression names several other aliases, the one met last in the walk wins.
    */
   public class JoinFinder extends ExpressionWalker {
      String alias;
      
      public String findJoiningAlias() {
         Expression expr = null; 
         if (getJoinInfo() != null) expr = getJoinInfo().getJoinExpression();
         if (expr != null) walk(expr);
         return alias;
      }
      
      public void variable(Variable v) {
         Variable parent = v.getParent();
         if (parent != null) {
            if (!parent.getName().equals(getAlias())) {
               alias = parent.getName();
            }
         }
      }
   }
   
   /**
    * Gathers every name the query touches: group and sort column names as given, plus what
    * ExpressionEvaluator.getReferences reports for field expressions, the joined data sets' join
    * expressions and the inherited filter. Each joined data set must have join info; duplicates
    * collapse in the set.
    */
   public Set<String> getFieldReferences() {
      Set<String> fieldRefs = new HashSet<String>();
      for (GroupDefinition g : getGroupList()) {
         fieldRefs.add(g.getColumnName());
      }
      for (SortColumn s: getSortList()) {
         fieldRefs.add(s.getColumnName());
      }
      List<Expression> exprList = new ArrayList<Expression>();
      for (ColumnInfo c : getColumnInfoList()) {
         SemanticLayerField f =  (SemanticLayerField) c;
         if (f.getFieldExpression() != null) {
            exprList.add(f.getFieldExpression());
         }
      }
      for (GenericDataSet ds: getJoinedDataSetList()) {
         Expression joinExpr = ds.getJoinInfo().getJoinExpression();
         if (joinExpr != null) exprList.add(joinExpr);
      }
      if (getFilter() != null) exprList.add(getFilter());
      for (Expression expr: exprList) {
         fieldRefs.addAll(ExpressionEvaluator.getReferences(expr));
      }
      return fieldRefs;
   }
   
   /**
    * Rewrites join expressions once resolveReferences has chosen an order: this data set is
    * visited first with the saved original expression, then the joined data sets in list order. An
    * equality between two data sets is attached to whichever of them is visited later, so each
    * join condition refers only to data sets already joined. Complex joins are refused; the
    * rebuilt conditions are equalities only.
    */
   void reconstructJoinReference() {
        if (getHasComplexJoins()) {
            throw new IllegalArgumentException("DataSet id='"+getId()+"' uses complexJoins. It should NOT be calling 'AbstractSemanticLayerDataSet.reconstructJoinReference()");
        }

        if (getJoinedDataSetList().size() == 0){
			return;
		}
		
		// Shared across all visits: the data sets visited so far, and the pairs not yet placed
		// together with the join type of the expression each came from, index for index.
		List<GenericDataSet> visitedDS = new ArrayList<GenericDataSet>();
		List<Variable[]> unusedVariableList = new ArrayList<Variable[]>();
		List<String> unusedJoinType = new ArrayList<String>();
		reconstructJoinReference(this, this.getOriginalJoinInfoExpression(), visitedDS, unusedVariableList, unusedJoinType);
		for (GenericDataSet ds: getJoinedDataSetList()){
			reconstructJoinReference(ds, ds.getJoinInfo().getJoinExpression(), visitedDS, unusedVariableList, unusedJoinType);
		}
		
   }
   
   /**
    * Places every pending pair whose two sides are now both visited onto curDS, and-ing them into
    * one text expression that is then parsed. Say curDS is b and a pending leftOuter pair has its
    * left side in b and its right side in an already visited a: the left side names curDS, so the
    * type flips to rightOuter. If another pair placed on b is inner, the types differ and b's join
    * becomes inner.
    */
   private void reconstructJoinReference(GenericDataSet curDS, Expression expr,List<GenericDataSet> visitedDS,List<Variable[]> unusedVariableList,List<String> unusedJoinType){
		visitedDS.add(curDS);
		log.debug("VISITED DS --- ADD --- " + curDS.getAlias());
		
		collectingVariables(curDS, expr, unusedVariableList, unusedJoinType);
		
		StringBuilder newExpr = null;
		String joinType = null;
		
		// The index advances only when nothing is removed, so the two parallel lists stay aligned
		// and the element that slides into place is not skipped.
		for (int i=0; i<unusedVariableList.size();){
			Variable[] variables = unusedVariableList.get(i);
			if (containsJoinDataSet(variables[0].getParent().getName(),  visitedDS) && 
				containsJoinDataSet(variables[1].getParent().getName(), visitedDS)){
				String pairJoinType = unusedJoinType.get(i);
				// outer joins are flipped when the current dataset is on the left side of the condition
				if ((pairJoinType.equals("leftOuter") || pairJoinType.equals("rightOuter"))
						&& variables[0].getParent().getName().equals(curDS.getAlias())) {
					if (pairJoinType.equals("leftOuter")) {
						pairJoinType = "rightOuter";
					}
					else {
						pairJoinType = "leftOuter";
					}
				}
				// mixed join types collapse to an inner join
				if (joinType == null) {
					joinType = pairJoinType;
				}
				else if (!joinType.equals(pairJoinType)) {
					joinType = "inner";
				}
				if (newExpr==null){
					newExpr = new StringBuilder(variables[0].getFullName() + " == " + variables[1].getFullName());
				}
				else{
					newExpr.append(" and " + variables[0].getFullName() + " == " + variables[1].getFullName());
				}
				unusedVariableList.remove(i);
				unusedJoinType.remove(i);
			}
			else {
				i++;
			}
		}
		
		// No pair was placed, so this data set joins nothing earlier; clearing its expression
		// makes it the first table.
		if (newExpr == null){
			curDS.getJoinInfo().setJoinExpression(null);
			log.debug("NEW EXPR FOR " + curDS.getAlias() + " ---- " + "(FIRST TABLE)");
		}
		else {
			log.debug("NEW EXPR FOR " + curDS.getAlias() + " ---- " + newExpr.toString());
			Expression newExpression = null;
			// A parse failure is logged and leaves the join type and expression as they were,
			// since both are set only together.
			try {
				log.debug("New Expression: " + newExpr.toString());
				newExpression = getExpressionEvaluator().parseExpression(newExpr.toString());	
			}
			catch (Exception ex){
				log.debug("Not able to parse this join condition: " + newExpr.toString());
				ex.printStackTrace();
			}
			if (newExpression != null) {
				curDS.getJoinInfo().setJoinType(joinType);
				curDS.getJoinInfo().setJoinExpression(newExpression);
			}
		}		
   }
   
   /**
    * Queues each join pair from expr whose two sides both name this data set or one of its joined
    * data sets, tagging it with curDS's join type; pairs naming any other alias are dropped. A
    * null expression adds nothing. Every variable in a pair must have a parent.
    */
   private void collectingVariables(GenericDataSet curDS, Expression expr,List<Variable[]> unusedVariableList,List<String> unusedJoinType){
	   if(expr != null){
		   List<Variable[]> variableList = getAllJoinVariablesForExpression(expr);
		   log.debug("Original Expression: " + expr.toString());		   
		   for (Variable[] variables: variableList){
			   if (containsJoinDataSet(variables[0].getParent().getName()) && 
				   containsJoinDataSet(variables[1].getParent().getName())){			   
				   unusedVariableList.add(variables);
				   unusedJoinType.add(curDS.getJoinInfo().getJoinType());
			   }
		   }
	   }
	   else {
		   log.debug("EXPRESSION IS NULL!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	   }
	   for (Variable[] variables: unusedVariableList){
		   log.debug("UNUSED VARIABLE: " + variables[0].getFullName() + " == " + variables[1].getFullName());
	   }
   }
   
   private void setOriginalJoinInfoExpression(Expression originalJoinInfoExpression) {
	   this.originalJoinInfoExpression = originalJoinInfoExpression;
	}
   
   private Expression getOriginalJoinInfoExpression(){
	   return originalJoinInfoExpression;
   }
   
   /**
    * Adds one weight-1 edge per join pair of each joined data set, from the node named by the left
    * variable's parent to the one named by the right's. This data set's own join expression adds
    * no edge.
    */
   private void buildGraph(Graph graph){
		for (GenericDataSet ds: getJoinedDataSetList()){
			List<Variable[]> nodePair = getAllJoinVariablesForExpression(ds.getJoinInfo().getJoinExpression());
			for (Variable[] nodes: nodePair){
				log.debug("ADD EDGE = " + graph.getNodeByName(nodes[0].getParent().getName()) + " AND " + graph.getNodeByName(nodes[1].getParent().getName()));
				graph.addEdge(graph.getNodeByName(nodes[0].getParent().getName()), graph.getNodeByName(nodes[1].getParent().getName()), 1);
			}
		}		
	}
   
   /**
    * Works on a subgraph of the input nodes and the edges among them. If it is connected, the
    * order starts at the node findTopNode picks and grows each round by the first remaining edge
    * that touches a chosen data set, adding its unchosen end. With edges A-B then B-C and top C,
    * round one skips A-B and takes B-C, round two takes A-B, giving C, B, A. Returns false when
    * the subgraph is not connected or when no remaining edge touches the chosen set.
    */
   private boolean isConnected(List<Node> inputNodes, List<GenericDataSet> datasetsAlreadyJoined){
		Graph subgraph = new Graph();       		
		for (Node tmpInput: inputNodes){
			subgraph.addNode(new Node(tmpInput.object()));					
		} 	
		ArrayList<Edge> edgeList = new ArrayList<Edge>();
		for (Node tmpInput: inputNodes){
			for (Edge edge: tmpInput.edges()){
				if (inputNodes.contains(edge.from()) && inputNodes.contains(edge.to())){
					edgeList.add(edge);
					subgraph.addEdge(subgraph.getNodeByName(edge.from().toString()), subgraph.getNodeByName(edge.to().toString()), 1);
				}
			}
		}
		if (!subgraph.isConnected()){
			return false;
		}
		Node topNode = subgraph.findTopNode(subgraph);	
		datasetsAlreadyJoined.add((GenericDataSet)topNode.object());
		while (edgeList.size() > 0){
			boolean nextEdgeFound = false;
			for (Edge edge: edgeList){
				if (datasetsAlreadyJoined.contains(edge.from().object()) || datasetsAlreadyJoined.contains(edge.to().object())){
					if (!datasetsAlreadyJoined.contains(edge.from().object())){
						datasetsAlreadyJoined.add((GenericDataSet)edge.from().object());
					}
					if (!datasetsAlreadyJoined.contains(edge.to().object())){
						datasetsAlreadyJoined.add((GenericDataSet)edge.to().object());
					}
					// The removal inside the for-each is followed at once by break, so iteration
					// never continues over the changed list.
					edgeList.remove(edge);
					nextEdgeFound = true;
					break;
				}				
			}
			if (!nextEdgeFound){
				log.debug("Unresolved Connected Graph");
				return false;
			}
		}
		return true;
	}
   
   /**
    * Merges minimal paths into one order. The first path's nodes go in as given; then, repeatedly,
    * the first remaining path that shares a data set with the order adds its nodes after the first
    * shared one, then those before it in reverse. With order A, B, C and path D, B, E the shared
    * node is at index 1, so E and then D follow, giving A, B, C, E, D. When none of the remaining
    * paths shares a node, the order is left partial.
    */
   private void findMinConnectedPath(Graph graph,ArrayList<Node> inputNodes,List<GenericDataSet> datasetsAlreadyJoined){
		long timeFrame = System.currentTimeMillis();
		Vector<Path> outputNodes = graphOperations.minPaths(graph, inputNodes);
		log.debug("FOUND MIN SET PATH TOOK " + (System.currentTimeMillis()-timeFrame) + " ms");
		int pathID = 0;
		for (Path minPath: outputNodes){
			for (Node outputNode: minPath.nodes()){
				log.debug("PATH ID = " + pathID + " Output Node = " + outputNode.toString());
			}
			pathID++;
		}		
		
		// Based on the minpath set, now we need to order them properly 
		if (outputNodes.size() > 0){
			for (Node outputNode: outputNodes.get(0).nodes()){
				datasetsAlreadyJoined.add((GenericDataSet)outputNode.object());   				
			}
			outputNodes.remove(0);
		}
		while (outputNodes.size() > 0){
			boolean nextPathFound = false;
			for (Path minPath: outputNodes){
				int curIdx=0;
				for (Node outputNode: minPath.nodes()){   				   				
					if (datasetsAlreadyJoined.contains(outputNode.object())){
						break;
					}
					curIdx++;
				}
				if (curIdx >= minPath.nodes().size()){
					continue;
				}
				for (int i=curIdx+1; i<minPath.nodes().size();i++){
					Node outputNode = minPath.nodes().get(i);   				   				
					if (!datasetsAlreadyJoined.contains(outputNode.object())){
						datasetsAlreadyJoined.add((GenericDataSet)outputNode.object());
					}
				}
				for (int i=curIdx-1; i>=0;i--){
					Node outputNode = minPath.nodes().get(i);   				   				
					if (!datasetsAlreadyJoined.contains(outputNode.object())){
						datasetsAlreadyJoined.add((GenericDataSet)outputNode.object());
					}
				}
   				outputNodes.remove(minPath);
   				nextPathFound = true;
   				break;
			}
			if (!nextPathFound){
   			log.debug("Cannot resolve find min path");
   			return;
			}
		}
	}
   
   /**
    * True when every node after the first has an edge, as edgeTo reports it, from some node before
    * it; zero or one node counts as connected. Order A, B, C with edges A-B and A-C passes; order
    * A, C, B with edges A-B and B-C fails at C, whose only edge comes from B, later in the list.
    */
   private boolean isConnectedInOrder(List<Node> inputNodes){
		if (inputNodes.size() <= 1){
			return true;
		}
		Node fromNode = inputNodes.get(0);
		for (int i=1; i< inputNodes.size();i++){
			boolean isConnected = false;
			for (int j=(i-1); j>=0; j--){
				if (inputNodes.get(j).edgeTo(inputNodes.get(i)) != null){
					isConnected = true;
					break;
				}
			}
			if (!isConnected){
				return false;
			}
		}
		return true;
	}
   
   /**
    * Returns the pairs of variables compared in expr, in walk order with the left operand first;
    * null gives an empty list. With complex joins, equals, notEqual, greater, less, greaterOrEqual
    * or lessOrEqual between two variables count and "in" never does; otherwise only equals counts.
    * Comparisons with a non-variable operand are ignored.
    */
   private List<Variable[]> getAllJoinVariablesForExpression(Expression expr){
	   final ArrayList<Variable[]> varPair = new ArrayList<Variable[]>();
	   if (expr == null){
		   return varPair;
	   }
	   if (getHasComplexJoins()) {
           log.debug("walk for ComplexJoins");
           new ExpressionWalker(){   		
               public void comparison(ComparisonOperator comp){
                   if (comp.getName().equals("in")){
                       log.debug(" --- getAllJoinVariablesForExpression walker  no result for IN intentionally.");
                   } 
                   else if ((comp.getName().equals("equals") ||
                             comp.getName().equals("greaterOrEqual") ||
                             comp.getName().equals("lessOrEqual") ||
                             comp.getName().equals("greater") ||
                             comp.getName().equals("less") ||
                             comp.getName().equals("notEqual"))
                       && comp.getOperand(0) instanceof Variable && comp.getOperand(1) instanceof Variable){
                      
                       log.debug(" --- getAllJoinVariablesForExpression walker adding " + comp.toString());
                       log.debug("  var0='" + comp.getOperand(0) + "', var2='" + comp.getOperand(1) + "'");
                       varPair.add(new Variable[] {(Variable)comp.getOperand(0), (Variable)comp.getOperand(1)});
                   }
               } 
           }.walk(expr);
       } else {
           log.debug("walk for NON-ComplexJoins");
           new ExpressionWalker(){            
               public void comparison(ComparisonOperator comp){
                   if (comp.getName().equals("equals") && comp.getOperand(0) instanceof Variable && comp.getOperand(1) instanceof Variable){
                       varPair.add(new Variable[] {(Variable)comp.getOperand(0), (Variable)comp.getOperand(1)});
                   }
               }   
           }.walk(expr);
       }
	   return varPair;
   }
   
   /**
    * True for this data set's own alias or the alias of any data set in its joined list.
    */
   private boolean containsJoinDataSet(String alias){
		if (getAlias().equals(alias)){
			return true;
		}
		
		return containsJoinDataSet(alias, getJoinedDataSetList());
   }
   
   
   /**
    * Returns the first data set in the list with that alias, or null.
    */
   private GenericDataSet getJoinDataSet(String alias, List<GenericDataSet> dsList){
		for (GenericDataSet ds: dsList){		
			if (ds.getAlias().equals(alias)){
				return ds;
			}
		}
		
		return null;
	}
   
   private boolean containsJoinDataSet(String alias, List<GenericDataSet> dsList){    
        return getJoinDataSet(alias, dsList) != null;
   }
   
   /**
    * This data set first, then the joined data sets in list order; a repeated alias keeps its
    * first position but ends up mapped to the later data set.
    */
   public Map<String, GenericDataSet> getDataSetMap() {
      Map<String,GenericDataSet> map = new LinkedHashMap<String, GenericDataSet>();
      map.put(getAlias(), this);
      for (GenericDataSet ds: getJoinedDataSetList()) {
         map.put(ds.getAlias(), ds);
      }
      return map;
   }
     
   /**
    * A null alias matches this data set only when its own alias is also null; otherwise the joined
    * data set with that alias is returned, cast to this class.
    */
   public AbstractSemanticLayerDataSet getDataSetByAlias(String alias) {
      if (alias == null) return getAlias() == null ? this : null;
      if (alias.equals(getAlias())) return this;
      return (AbstractSemanticLayerDataSet)  getJoinedDataSet(alias);
   }

   /**
    * Join info and fields are cloned here; the other values (the parameter values among them) are
    * handed over as the getters return them.
    */
   public void copyGenericInfo(AbstractSemanticLayerDataSet newDataSet) {
      if (getJoinInfo() != null) newDataSet.setJoinInfo((JoinInfo)getJoinInfo().clone());
      // Cloned fields are appended to whatever the target already holds.
      for (Iterator fi = getColumnInfoList().iterator(); fi.hasNext();) {
         SemanticLayerField f =  (SemanticLayerField)fi.next();
         newDataSet.addColumnInfo((ColumnInfo)f.clone());
      }
      newDataSet.setGroupList(getGroupList());
      newDataSet.setSortList(getSortList());
      // The target copies each entry, so a REPORT_MAX_COUNT parameter also sets its max rows;
      // setMaxRows on the next line then writes this data set's max rows into both.
      newDataSet.setParameterValues(getParameterValues());
      newDataSet.setMaxRows(getMaxRows());
      // getFilter here is the inherited one, so row-level security is not copied into the target.
      newDataSet.setFilter(getFilter());
      newDataSet.setHasComplexJoins(getHasComplexJoins());
      newDataSet.setTableRefList(getTableRefList());
   }
   
   /**
    * Returns a new reference over this data set with a group on the field's id added.
    */
   public AbstractSemanticLayerDataSet getValueDataSet(FieldReference fieldReference) {
      DataSetReference ds = getReference();
      ds.addGroup(fieldReference.getId(), true);
      return ds;
   }
   
   /**
    * Creates a "dataSetRef" through the data source resolver with this data set as its base; the
    * join list and the table reference list are passed on as returned.
    */
   public DataSetReference getReference() {
      DataSetReference ref = (DataSetReference) getDataSourceResolver().createDataSet("dataSetRef");
     
      ref.setResourceResolver(getResourceResolver());
      ref.setBaseDataSet(this);
      ref.setJoinList(getJoinList());
     
      ref.setTableRefList(getTableRefList());
      log.debug(getAlias() + " copied over joinList size=" + getJoinList().size()); 
      return ref;
   }

   /**
    * The alias lives in the join info, which is created on demand, so copies that clone the join
    * info keep the alias.
    */
   public void setAlias(String alias) {
      if (getJoinInfo() == null) setJoinInfo(new JoinInfo()); 
      getJoinInfo().setAlias(alias);
   }

   /**
    * A joined data set always defers to its joining data set. The root binds its evaluator to
    * itself and, when a resource resolver exists, chains it to the resolver's evaluator on every
    * call, so the evaluator must have been set on the root first.
    */
   public DataSetExpressionEvaluator getExpressionEvaluator() {
      AbstractSemanticLayerDataSet joining = (AbstractSemanticLayerDataSet)getJoiningDataSet();
      if (joining != null) {
         return joining.getExpressionEvaluator();
      } else {
         expressionEvaluator.setDataSet(this);
         if (getResourceResolver() != null) {
            expressionEvaluator.setBase(getResourceResolver().getEvaluator());
         }
         return expressionEvaluator;        
      }
   }
   
    public void setExpressionEvaluator(DataSetExpressionEvaluator ee) {
	   expressionEvaluator = ee;
   }   
   
   
    public abstract String getDataSetType();   

    public void copyFrom(SemanticObject obj) {
        if (obj instanceof AbstractSemanticLayerDataSet) {
            AbstractSemanticLayerDataSet dsObj = (AbstractSemanticLayerDataSet)obj;
        }
    }

    /**
     * A read-only view of the current map; because setParameterValues swaps in a new map, a view
     * taken earlier does not see later replacements.
     */
    public Map<String, Object> getParameterValues() {
        return Collections.unmodifiableMap(parameterValues);
    }

    /**
     * Replaces all values; each entry goes through setParameterValue, so parameter wrappers are
     * unwrapped and a numeric REPORT_MAX_COUNT also sets max rows. Keys must be strings. Passing
     * REPORT_MAX_COUNT mapped to 100 leaves one parameter and max rows of 100.
     */
    public void setParameterValues(Map newParams) {
    	parameterValues = new LinkedHashMap<String, Object>();
        for (Object key : newParams.keySet()) {
            setParameterValue((String)key, newParams.get(key));
        }
    }
       
    public void setParameterValue(String name, Object value) {
        // The wrapped value is stored, not the wrapper.
        if (value instanceof JRValueParameter) {
            value = ((JRValueParameter)value).getValue();
        }
        // special case for REPORT_MAX_COUNT
        if (("REPORT_MAX_COUNT".equals(name)) && (value instanceof Number)) {
            // Calls the superclass setter directly, since this class's setMaxRows calls back into
            // this method. A value of 2.7 becomes 2; a non-numeric value is stored but max rows
            // stay as they were.
            super.setMaxRows(((Number)value).intValue());
        }
        parameterValues.put(name, value);
    } 

    public void setParameterType(String paramName, Class<?> paramType) {
    	parameterTypes.put(paramName, paramType);
	}
	public Class<?> getParameterType(String paramName) {
		return (Class<?>) parameterTypes.get(paramName);
	}
    /**
     * @param maxRows the maxRows to set
     */
    public void setMaxRows(int maxRows) {
        // Goes through the parameter map, so the limit is also stored as REPORT_MAX_COUNT and
        // becomes part of the cache key.
        setParameterValue("REPORT_MAX_COUNT", maxRows);        
    }
    
    
    /**
     * Always returns an empty list.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<String>();
        return errors;       
    }    

	/**
	 * Serializes this data set to XML through the resource resolver, which must be present.
	 */
	public String getDatasetKey() {
        return getResourceResolver().toXML(this);
	}

    

	/**
	 * Clears the inherited cacheKey so the superclass rebuilds it, then adds a copy of the
	 * cache-relevant parameters under "params"; the superclass must leave cacheKey as a map. Two
	 * data sets that differ only in parameters outside includedParams get equal keys.
	 */
	public Object getCacheKey() {
		cacheKey = null;
		super.getCacheKey();
		cacheKey.put("params", new HashMap(getCacheParameterValues()));
		return cacheKey;
	}
	
	/**
	 * Filters the current parameters down to the names in includedParams; a listed name that was
	 * never set is simply absent.
	 */
	protected Map<String, Object> getCacheParameterValues() {
		Map<String, Object> cacheParamValues = new HashMap<String, Object>();
		for (String paramName: getParameterValues().keySet()) {
			if (includedParams.contains(paramName)) {
				cacheParamValues.put(paramName, getParameterValues().get(paramName));
			}
		}
		return cacheParamValues;
	}
	
	
    /**
     * Equal when both the join info and the id match, with null counting equal to null; fields,
     * filter and parameters play no part.
     */
    public boolean equals(Object o) {
        if (!(o instanceof AbstractSemanticLayerDataSet)) return false;
        AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet)o;
        
        return equalsWithNull(getJoinInfo(), ds.getJoinInfo()) &&
               equalsWithNull(getId(), ds.getId());
    }
    
    /**
     * Resolved once and kept: its own value, else the joining data set's, else the resource
     * resolver's default; once a value is kept, later changes in those sources are not seen. With
     * none of them a resource resolver is required.
     */
    public DataSourceResolver getDataSourceResolver() {
    	if (dataSourceResolver == null && getJoiningDataSet()!=null)
    		dataSourceResolver = ((AbstractSemanticLayerDataSet)getJoiningDataSet()).getDataSourceResolver();
    	
    	if (dataSourceResolver == null)
    		dataSourceResolver = getResourceResolver().getDefaultDataSourceResolver();
        
    	return dataSourceResolver;
    }

	public void setDataSourceResolver(DataSourceResolver dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
	}
	
	/**
	 * Graph nodes are looked up by alias in resolveReferences; the id and the fixed text are only
	 * fallbacks.
	 */
	public String toString() {
		if (null != getAlias()) {
			return getAlias();
		}  
		if (log.isDebugEnabled()) {
			log.debug("  unable to do getAlias().  If this is for Graph operations it's a serious problem because this may be used as a Graph Node label and here there ISN'T ONE !");
		}
		if (getId() != null) {
			return getId();
		}
		return "AbstractSemanticLayerDataSet unable to do method toString()";
	}

	public GraphOperations getGraphOperations() {
		return graphOperations;
	}

	public void setGraphOperations(GraphOperations graphOperations) {
		this.graphOperations = graphOperations;
	}

	/**
	 * Mapped as a wrapped XML element; nothing else in this class reads it.
	 */
	@EasyXML.MapTo(EasyXML.Mapping.WrappedElement)
	public DataStrategyControl getDataStrategyControl() {
		return dataStrategyControl;
	}
	
	public void setDataStrategyControl(DataStrategyControl dataStrategyControl) {
		this.dataStrategyControl = dataStrategyControl;
	}

	/**
	 * Field groups (of a domain query) are kept in the group list with this data set as their
	 * parent; fields and joined data sets are added as the superclass adds them.
	 */
	public void addElement(DataSetElement element) {
		if (element instanceof FieldGroupImpl) {
			((FieldGroupImpl) element).setParentElement(this);
			fieldGroupList.add((FieldGroupImpl) element);
		} else {
			super.addElement(element);
		}
	}

	@EasyXML.Order(3)
	@EasyXML.MapToElement
	public List<FieldGroupImpl> getFieldGroupList() {
		return fieldGroupList;
	}

	/**
	 * Starts from an empty list and adds each group through addElement, so every group gets this
	 * data set as parent; null leaves no groups.
	 */
	public void setFieldGroupList(List<FieldGroupImpl> fieldGroupList) {
		this.fieldGroupList = new ArrayList<FieldGroupImpl>();
		if (fieldGroupList != null) {
			for (FieldGroupImpl group : fieldGroupList) {
				addElement(group);
			}
		}
	}

	/**
	 * The fields of the data set followed by the fields of its field groups, depth first.
	 */
	public List<ColumnInfo> getColumnListFromElements() {
		List<ColumnInfo> result = new ArrayList<ColumnInfo>(getColumnInfoList());
		addGroupColumns(new ArrayList<Object>(fieldGroupList), result);
		return result;
	}

	/**
	 * Depth first: columns are taken in order, and each field group is replaced by its own
	 * children; elements of any other type are skipped. A group holding column a, a subgroup with
	 * column b, and column c yields a, b, c.
	 */
	private static void addGroupColumns(List<Object> elements, List<ColumnInfo> result) {
		for (Object element : elements) {
			if (element instanceof ColumnInfo) {
				result.add((ColumnInfo) element);
			} else if (element instanceof FieldGroupImpl) {
				addGroupColumns(((FieldGroupImpl) element).getChildren(), result);
			}
		}
	}

	/**
	 * The entry point for callers outside the data set tree: resolves this data set's references
	 * (for a reference, against its base) into a data set that can be run.
	 */
	public AbstractSemanticLayerDataSet resolveReferencesEntry() {
		return resolveReferences();
	}

	/**
	 * Adds a sort on the column after the sorts already set.
	 */
	public void addSortOrder(String columnName, boolean ascending) {
		addSortColumn(columnName, ascending);
	}
}
