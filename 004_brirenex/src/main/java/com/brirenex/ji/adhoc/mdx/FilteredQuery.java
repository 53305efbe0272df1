/*
 * Extends the olap4j Query so that each axis can carry a filter Expression, kept in a map keyed by
 * Axis. getSelect rebuilds the select tree from the parent's axes over this query's cube,
 * consulting that map for each axis. A static helper builds MDX text. For each dimension in a map,
 * it defines a calculated member named X that aggregates the listed members. It copies the first
 * two axes of another query and slices by a tuple of those new members plus any existing slicer.
 */
package com.brirenex.ji.adhoc.mdx;

import com.brirenex.commons.dataset.expr.Expression;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.olap4j.Axis;
import org.olap4j.OlapException;
import org.olap4j.mdx.AxisNode;
import org.olap4j.mdx.CallNode;
import org.olap4j.mdx.CubeNode;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.MemberNode;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.Syntax;
import org.olap4j.mdx.WithMemberNode;
import org.olap4j.metadata.Cube;
import org.olap4j.query.Query;

/**
 * Filter query.
 */
public class FilteredQuery extends Query {
    /**
     * Per-axis filter expressions read and written by setFilter and getFilter; setFilterMap swaps
     * in the caller's map itself, so later setFilter calls change that map.
     */
    private Map<Axis, Expression> filterMap = new TreeMap<Axis, Expression>();
    

    /**
     * Create query.
     */
    public FilteredQuery(String name, Cube cube) throws SQLException {
        super(name, cube);
    }
    
    
    /**
     * Builds a new SelectNode around the parent's axis list, after passing each axis to addFilter,
     * with the WITH list and slicer taken from the private helpers below and an empty
     * cell-property list.
     */
    public SelectNode getSelect() {
        SelectNode selectNode = super.getSelect();
        for (AxisNode axisNode : selectNode.getAxisList()) {
            addFilter(axisNode);
        }
        
        return new SelectNode(
         null,
         getWithNodes(),
         selectNode.getAxisList(),
         new CubeNode(null, getCube()),
         getSlicer(), 
         new ArrayList<IdentifierNode>());
    }


    private List<ParseTreeNode> getWithNodes() {
        return null;
    }


    private AxisNode getSlicer() {
        return null;
    }
    
    /**
     * Builds a FILTER axis holding one fixed Time member of the cube, wrapping the checked
     * OlapException from the lookup in a RuntimeException.
     */
    private AxisNode getTestSlicer() {
        try {
            return new AxisNode(null, 
             false, 
             Axis.FILTER, 
             new ArrayList<IdentifierNode>(),
             new MemberNode(null, getCube().lookupMember("Time", "2006")));
        
        } catch (OlapException e) {
            throw new RuntimeException("ex looking up a member", e);
        }        
    }

    /**
     * Axes with no entry in filterMap return at once.
     */
    private void addFilter(AxisNode axisNode) {
        Expression filter = getFilter(axisNode.getAxis());
        if (filter == null) {
            return;
        }
        axisNode.getExpression();
    }

    /**
     * Requires zQuery to have at least two axes, else get(1) throws; the finished statement is
     * also printed to standard output.
     */
    public static String testWithAddNDimensions(Query zQuery, Map<String,List<String>> dimensionMemberMap) throws Exception {
        SelectNode selectNode = new SelectNode();
        
        
        List<WithMemberNode> addedNodes = new ArrayList<WithMemberNode>();
        List<ParseTreeNode> dimNameList = new ArrayList<ParseTreeNode>();
        
        for(String dim : dimensionMemberMap.keySet()){            
            IdentifierNode name = new IdentifierNode(
                    new IdentifierNode.Segment [] {
                     new IdentifierNode.NameSegment(dim),
                     new IdentifierNode.NameSegment("X")});   
           
            
            // A null member list leaves nodeList empty, so that dimension's X member aggregates an
            // empty set.
            List<String> dimensionMembers = dimensionMemberMap.get(dim); 
            dimNameList.add(name);
                    
            
            CallNode cn = null; 
            List<ParseTreeNode> nodeList = new ArrayList<ParseTreeNode>();       
            
            if(dimensionMembers != null){
                for (String mem : dimensionMembers){
                    IdentifierNode start = new IdentifierNode(
                       new IdentifierNode.Segment [] {
                        new IdentifierNode.NameSegment(dim),
                        new IdentifierNode.NameSegment(mem)});
                    
                    nodeList.add(start);
                }
            }            
            // Brace set of the listed members, e.g. for dimension Store with USA and Mexico it
            // holds [Store].[USA] and [Store].[Mexico].
            cn = new CallNode(null,  
                    "{}", 
                    Syntax.Braces, 
                    nodeList);
            
            
            
            
            // The member set is wrapped in a second brace call inside Aggregate, giving roughly
            // Aggregate({{[Store].[USA], [Store].[Mexico]}}) as the value of [Store].[X].
            ParseTreeNode exp = new CallNode(null,  
                    "Aggregate",
                    Syntax.Function, 
                    new ParseTreeNode [] {
                       new CallNode(null, "{}", Syntax.Braces,
                       new ParseTreeNode[] { cn })});
               
                WithMemberNode wmnode = new WithMemberNode(null,
                 name,  
                 exp, Collections.emptyList()); 
               
                addedNodes.add(wmnode);
        }
       
        for(WithMemberNode node : addedNodes){
            selectNode.getWithList().add(node);
        }
        
        selectNode.setFrom(new IdentifierNode(
                  IdentifierNode.parseIdentifier(zQuery.getCube().getName())));
        
      selectNode.getAxisList().add(0,zQuery.getSelect().getAxisList().get(0));  
      selectNode.getAxisList().add(1,zQuery.getSelect().getAxisList().get(1)); 
        
      // The existing slicer is deep-copied and put first, ahead of the new X members.
      ParseTreeNode existingSlicer = zQuery.getSelect().getFilterAxis().getExpression(); 
      if (existingSlicer != null) {
          dimNameList.add(0, existingSlicer.deepCopy());
      }
      // One tuple of all slicer parts, e.g. dimensions A and B with existing slicer S give (S,
      // [A].[X], [B].[X]), with A and B in the map's key order.
      ParseTreeNode sliceExp = new CallNode(null,  
              "()", 
              Syntax.Parentheses, 
              dimNameList); 
     
      selectNode.getFilterAxis().setExpression(sliceExp);
      String queryString = selectNode.toString();
      System.out.println(queryString);
      return queryString;
    }
    
    public void setFilterMap(Map<Axis, Expression> filterMap) {
        this.filterMap = filterMap;
    }

    public Map<Axis, Expression> getFilterMap() {
        return filterMap;
    }

    /**
     * Replaces any filter already set for the same axis.
     */
    public void setFilter(Axis axis, Expression expr) {
        filterMap.put(axis, expr);
        
    }
    
    public Expression getFilter(Axis axis) {
        return filterMap.get(axis);
        
    }
}
