/*
 * Extends the olap4j query builder so its select tree can be rebuilt around per-axis filter
 * expressions. It also offers a static helper that turns an existing query into MDX text, with
 * aggregated calculated members added to its slicer. getSelect takes the parent's select tree,
 * passes each axis through addFilter, then builds a new SelectNode from those axes and this
 * query's cube. Filters live in one axis-keyed map that the setters and getFilter share.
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
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.mdx.MemberNode;
import org.olap4j.mdx.NameSegment;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.Syntax;
import org.olap4j.mdx.WithMemberNode;
import org.olap4j.metadata.Cube;
import org.olap4j.query.Query;

public class FilteredQuery extends Query {
	
    //
    // Fields
    //
    private Map<Axis, Expression> filterMap = new TreeMap<Axis, Expression>();
    //
    // Constructors
    //
    /**
     * Creates a FilteredQuery query.
     *
     * @param name Name of query
     * @param cube Cube
     */
    public FilteredQuery(
            String name,
            Cube cube) throws SQLException {
        super(name, cube);
        
    }

    //
    // Instance Methods
    //
    @Override
	public SelectNode getSelect() {
    	// Only the axis list of the parent's tree is reused; the with list and slicer come from
    	// getWithNodes and getSlicer instead.
    	SelectNode selectNode = super.getSelect();
    	for (AxisNode a : selectNode.getAxisList()) {
    		addFilter(a);
    	}

    	// The cell property list passed here is always empty.
    	return new SelectNode(null, getWithNodes(), selectNode.getAxisList(), new CubeNode(null, getCube()), getSlicer(), new ArrayList<IdentifierNode>());
	}
    
    private List<ParseTreeNode> getWithNodes() {
    	return null;
    }
    
    private AxisNode getSlicer() {
    	return null;
    }
    
    /**
     * Builds a filter axis that holds one member found by its name path; a failed lookup is
     * rethrown as an unchecked exception.
     */
    private AxisNode getTestSlicer() {
    	try {
			return new AxisNode(null,
			false,
			Axis.FILTER, 
			new ArrayList<IdentifierNode>(), 
			new MemberNode(null, getCube().lookupMember(IdentifierNode.ofNames(new String[]{"Time", "2006"}).getSegmentList()))); 
		} catch (OlapException e) {
			throw new RuntimeException("ex looking up a member", e);
		}
    }

	private void addFilter(AxisNode axisNode) {
		Expression filter = getFilter(axisNode.getAxis());
    	// Axes with no registered filter are left as they are.
    	if (filter == null) return;
    	axisNode.getExpression();
	}
	
	/**
	 * Builds a query that adds an aggregated calculated member for each given dimension
	 * and appends these members to the slicer of the given query.
	 */
	
	public static String testWithAddNDimensions(Query zQuery, Map<String, List<String>> dimensionMemberMap) throws Exception {
		
		SelectNode selectNode = new SelectNode();
		List<WithMemberNode> addedNodes = new ArrayList<WithMemberNode>();
		List<ParseTreeNode> dimNameList = new ArrayList<ParseTreeNode>();
		
		// Each map key yields one calculated member named [key].[X], in the map's iteration order,
		// and that name is also queued for the slicer tuple.
		for(String dim : dimensionMemberMap.keySet()) {
			
			IdentifierNode name = new IdentifierNode(new IdentifierSegment[]{new NameSegment(dim), new NameSegment("X")});
			List<String> dimensionMembers = dimensionMemberMap.get(dim);
			dimNameList.add(name);
			
			CallNode cn = null;
			List<ParseTreeNode> nodeList = new ArrayList<ParseTreeNode>();
			// A null member list leaves nodeList empty, so the aggregated set has no members.
			if(dimensionMembers == null) {		// 'All' members are selected
				
			}
			else {
				for(String mem : dimensionMembers) {
					IdentifierNode start = new IdentifierNode(new IdentifierSegment[]{new NameSegment(dim), new NameSegment(mem)});
					nodeList.add(start);		
				}
				
			}
			// The members form a set, which is wrapped in braces again below, e.g.
			// Aggregate({{[Store].[USA], [Store].[Mexico]}}).
			cn = new CallNode(null, "{}", Syntax.Braces, nodeList);
			
			ParseTreeNode exp = new CallNode(null, "Aggregate", Syntax.Function, new ParseTreeNode[]{new CallNode(null, "{}", Syntax.Braces, new ParseTreeNode[]{cn})});			

			WithMemberNode wmnode = new WithMemberNode(null, 
								name, 
								exp, 
								Collections.emptyList());	
			
			addedNodes.add(wmnode);
		}
		
		for(WithMemberNode node : addedNodes) {
			selectNode.getWithList().add(node);
		}

		IdentifierNode iNode = IdentifierNode.parseIdentifier(zQuery.getCube().getName());
		selectNode.setFrom(new IdentifierNode(iNode.getSegmentList()));		
		
		// The source query must have at least two axes, since positions 0 and 1 are read directly.
		selectNode.getAxisList().add(0, zQuery.getSelect().getAxisList().get(0));
		selectNode.getAxisList().add(1, zQuery.getSelect().getAxisList().get(1));		

		// Deep-copied so that placing it in the new tuple leaves the source query's tree
		// unchanged; a query without a slicer adds none.
		ParseTreeNode existingSlicer = zQuery.getSelect().getFilterAxis().getExpression();
		
		if (existingSlicer != null) {
			dimNameList.add(0, existingSlicer.deepCopy());
		}
		
		// With an existing slicer [Time].[2006] and one key Store, the filter axis becomes
		// ([Time].[2006], [Store].[X]); the old slicer comes first because it was inserted at
		// index 0.
		ParseTreeNode sliceExp = new CallNode(null, "()", Syntax.Parentheses, dimNameList);
		selectNode.getFilterAxis().setExpression(sliceExp);
		
		String queryString = selectNode.toString();
		
		// The generated MDX is also printed to standard output before it is returned.
		System.out.println(queryString);

		return queryString;		
	}
	

	
	
	/**
	 * Stores the given map itself, so later setFilter calls write into the caller's map.
	 */
	public void setFilterMap(Map<Axis, Expression> filterMap) {
		this.filterMap = filterMap;
	}

	public Map<Axis, Expression> getFilterMap() {
		return filterMap;
	}
	
	/**
	 * A second call for the same axis replaces the earlier expression.
	 */
	public void setFilter(Axis axis, Expression expr) {
		this.filterMap.put(axis, expr);
	}

	/**
	 * Returns null when the axis has no filter, which addFilter treats as nothing to apply.
	 */
	public Expression getFilter(Axis axis) {
		return this.filterMap.get(axis);
	}

}
