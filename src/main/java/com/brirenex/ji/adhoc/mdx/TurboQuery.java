/*
 * Builds an MDX SELECT on top of the olap4j query model. Callers record included and excluded
 * members per dimension name with include, includeAsFilter and exclude, then call setUpDimension
 * and setUpMeasuresDimension to turn them into selections on axes. Calculated members, named sets
 * and slicer members pile up in fields until getSelect reads them into the WITH clause and the
 * FILTER axis. getStatus reports whether the axes are complete. Because those fields are only ever
 * added to, adding the same calculated member or named set twice throws.
 */
package com.brirenex.ji.adhoc.mdx;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.olap4j.mdx.Quoting;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.Syntax;
import org.olap4j.mdx.WithMemberNode;
import org.olap4j.mdx.WithSetNode;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.query.Query;
import org.olap4j.query.QueryAxis;
import org.olap4j.query.QueryDimension;
import org.olap4j.query.Selection;

public class TurboQuery extends Query {

    /**
     * Result of getStatus, which checks its cases in the order the constants suggest and returns
     * the first match.
     */
    public enum Status {
        OK,
        MISSING_MEASURE_DIMENSION,
        MISSING_COLUMN_AXIS,
        /** Some dims have no inclusions defined. */
        EMPTY_DIMENSION,
        EMPTY, EMPTY_RESULT_AXIS }

    private Logger log = LogManager.getLogger(MDXGenerator.class);
    /**
     * Per-axis filter expressions, read in getSelect through getFilter. setFilterMap swaps in the
     * caller's map as given.
     */
    private Map<Axis, Expression> filterMap = new TreeMap<Axis, Expression>();
    /**
     * Ordered by insertion, so getWithNodes writes WITH MEMBER clauses in the order they were
     * added. Keys come from createIdentifierNode.
     */
    private Map<IdentifierNode, ParseTreeNode> calculatedMembers = new LinkedHashMap<IdentifierNode, ParseTreeNode>();
    private Map<IdentifierNode, ParseTreeNode> namedSets = new LinkedHashMap<IdentifierNode, ParseTreeNode>();
    /**
     * Each entry is either a single member node or the identifier of an aggregating calculated
     * member. getSlicer joins them into one tuple.
     */
    private List<ParseTreeNode> slicerMembers = new ArrayList<ParseTreeNode>();
    /**
     * Keyed by dimension name and read by setUpDimension. The first list passed to include is
     * stored as given, and later calls append to it, so that list must be mutable.
     */
    private Map<String, List<Member>> dimensionSelectionMap = new HashMap<String, List<Member>>();
    /**
     * Unlike the inclusions, exclude copies the first list it receives before storing it.
     */
    private Map<String, List<Member>> dimensionExclusionMap = new HashMap<String, List<Member>>();

    /**
     * Quotes every segment except the last. For example, ("Time", "Month", "Members") becomes
     * [Time].[Month].Members, so the last segment reads as a property.
     */
    public static IdentifierNode createPropertyNode(String... parts) {
        List<IdentifierSegment> segs = new ArrayList<IdentifierSegment>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length -1;
            segs.add(new NameSegment(null, part, last ? Quoting.UNQUOTED : Quoting.QUOTED));
        }
        return new IdentifierNode(segs);
    }

    public static ParseTreeNode createSetNode(List<Member> members) {
        List<ParseTreeNode> memberNodes = toNodeList(members);
        return new CallNode(null, "{}", Syntax.Braces, memberNodes);
    }

    public static ParseTreeNode createTupleNode(List<Member> members) {
        List<ParseTreeNode> memberNodes = toNodeList(members);
        return new CallNode(null, "()", Syntax.Parentheses, memberNodes);
    }

    protected static List<ParseTreeNode> toNodeList(List<Member> members) {
        List<ParseTreeNode> memberNodes = new ArrayList<ParseTreeNode>();
        for(Member m: members) {
            memberNodes.add(new MemberNode(null, m));
        }
        return memberNodes;
    }

    public static ParseTreeNode createFunctionNode(String functionName, ParseTreeNode ... args) {
        return new CallNode(null, functionName, Syntax.Function, args);
    }

    /**
     * Delegates with an empty query name.
     */
    public TurboQuery(Cube cube) throws SQLException {
        this("", cube);
    }

    public TurboQuery(String name, Cube cube) throws SQLException {
        super(name, cube);

        // Replaces the query dimensions the superclass created with TurboQueryDimension instances,
        // in both the unused axis and the name map. getTurboDimension can cast only because of
        // this.
        unused.getDimensions().clear();
        dimensionMap.clear();
        for(Dimension dimension: cube.getDimensions()) {
            TurboQueryDimension queryDimension = new TurboQueryDimension(this, dimension);
            unused.getDimensions().add(queryDimension);
            dimensionMap.put(queryDimension.getName(), queryDimension);
        }
    }

    public TurboQueryDimension getTurboDimension(String name) {
        return (TurboQueryDimension) getDimension(name);
    }

    @Override
    public SelectNode getSelect() {
        // The superclass builds the axes. They are reused, and the WITH list and slicer from this
        // object are added around them. The cell property list is left empty.
        SelectNode selectNode = super.getSelect();

        // create a new select node, building in filters

        for(AxisNode axisNode: selectNode.getAxisList()) {
            addFilter(axisNode);
        }

        return new SelectNode(null, getWithNodes(), selectNode.getAxisList(), new CubeNode(null, cube), getSlicer(), new ArrayList<IdentifierNode>());

    }

    private List<ParseTreeNode> getWithNodes() {
        List<ParseTreeNode> withNodes = new ArrayList<ParseTreeNode>();
        // Calculated members are emitted before named sets. Each group keeps its insertion order.
        for(IdentifierNode id: calculatedMembers.keySet()) {
            withNodes.add(new WithMemberNode(null, id, calculatedMembers.get(id), Collections.emptyList()));
        }
        for(IdentifierNode id: namedSets.keySet()) {
            withNodes.add(new WithSetNode(null, id, namedSets.get(id)));
        }
        return withNodes;
    }

    /**
     * Throws IllegalArgumentException if an equal identifier for this dimension and name is
     * already registered.
     */
    public IdentifierNode addCalculatedMember(String dim, String name, ParseTreeNode expr) {
        IdentifierNode calcMemberId = createIdentifierNode(dim, name);
        if (calculatedMembers.containsKey(calcMemberId)) {
            throw new IllegalArgumentException("adding duplicate calculated member for dimension '" +
                    dim + "' and name '" + name + "'");
        }
        calculatedMembers.put(calcMemberId, expr);
        return calcMemberId;
    }

    /**
     * setUpMeasuresDimension registers "SelectedMeasures" here, so calling it a second time on the
     * same query throws.
     */
    public IdentifierNode addNamedSet(String name, ParseTreeNode expr) {
        IdentifierNode namedSetId = createIdentifierNode(name);
        if (namedSets.containsKey(namedSetId)) {
            throw new IllegalArgumentException("adding duplicate named set for name '" +
                    name + "'");
        }
        namedSets.put(namedSetId, expr);
        return namedSetId;
    }

    private AxisNode getSlicer() {
        // A null slicer means the SELECT has no WHERE clause.
        if ( slicerMembers.isEmpty() ) {
            return null;
        }
        ParseTreeNode slicerExpr = new CallNode(null, "()", Syntax.Parentheses, slicerMembers);
        return new AxisNode(null, false, Axis.FILTER, new ArrayList<IdentifierNode>(), slicerExpr);
    }

    /**
     * Adds the members to the slicer; anything but a single included member
     * goes in as an aggregated calculated member.
     */
    public void addSlicerFilter(List<Member> members, boolean exclude) {
        // Returns null for an empty list, and the method then adds nothing.
        ParseTreeNode memberExpression = createMemberExpression(members, exclude);
        if (memberExpression == null) {
            return;
        }
        if (memberExpression instanceof MemberNode) {
            slicerMembers.add(memberExpression);
        } else {
            // A set or an Except expression cannot sit inside a slicer tuple, so it is wrapped in
            // Aggregate(...) as a calculated member named "slicer" under the first member's
            // dimension. A second such filter on the same dimension therefore throws inside
            // addCalculatedMember.
            ParseTreeNode aggExpr = createFunctionNode("Aggregate", memberExpression);
            String dimName = members.get(0).getDimension().getName();
            IdentifierNode aggMemberName = addCalculatedMember(dimName, "slicer", aggExpr);
            slicerMembers.add(aggMemberName);
        }
    }

    public static ParseTreeNode createMemberExpression(List<Member> members, boolean exclude) {
        // Produces one of three shapes: a single member when there is one member and exclude is
        // false; {m1, m2, ...} for several included members; or
        // Except([hierarchy].[level].Members, {members}) when excluding.
        if (members.size() == 0) {
            return null;
        }
        if (members.size() == 1 && !exclude) {
            return new MemberNode(null, members.get(0));
        }
        String hierarchyName = null;
        if (members.get(0).getHierarchy() != null) {
            // Strips every square bracket from the unique name. For example, "[Time]" becomes
            // "Time", ready for re-quoting by createPropertyNode.
            hierarchyName = members.get(0).getHierarchy().getUniqueName().replaceAll("[\\[\\]]", "");
        }
        if (hierarchyName == null) {
            hierarchyName = members.get(0).getDimension().getName();
        }
        ParseTreeNode memberSet = createSetNode(members);
        if (exclude) {
            // The level and hierarchy come from the first member only, so all excluded members are
            // expected to share that level.
            String levelName = members.get(0).getLevel().getName();
            ParseTreeNode levelMembers = createPropertyNode(hierarchyName, levelName, "Members");
            ParseTreeNode exceptExpr = createFunctionNode("Except", levelMembers, memberSet);
            memberSet = exceptExpr;
        }
        return memberSet;
    }


    public void include(String dimName, List<Member> members) {
        List<Member> includes = dimensionSelectionMap.get(dimName);
        if (includes == null) {
            dimensionSelectionMap.put(dimName, members);
        } else {
            includes.addAll(members);
        }
    }

    public void includeAsFilter(String dimensionName, List<Member> members) {
        // Records the members both as a normal inclusion and as filter members, which
        // isExpandedMemberIncludedByFilters consults for toggled tuples.
        include(dimensionName, members);
        getTurboDimension(dimensionName).addFilterMembers(members);
    }

    public void exclude(String dimName, List<Member> members) {
        List<Member> excludes = dimensionExclusionMap.get(dimName);
        if (excludes == null) {
            dimensionExclusionMap.put(dimName, new ArrayList<Member>(members));
        } else {
            excludes.addAll(members);
        }
    }

    /**
     * Add the measures dimension to the specified axis
     */
    public void setUpMeasuresDimension(Axis axis, List<AdhocColumn> measures) throws OlapException {
        // Each measure is looked up by name as [Measures].[name]. The members are wrapped in the
        // named set "SelectedMeasures", and the dimension selects that set rather than individual
        // members.
        TurboQueryDimension qd = getTurboDimension("Measures");
        List<Member> measureMembers = new ArrayList<Member>();
        for(AdhocColumn m: measures) {
            measureMembers.add(getCube().lookupMember(IdentifierNode.ofNames("Measures", m.getName()).getSegmentList()));
        }
        addNamedSet("SelectedMeasures", createSetNode(measureMembers));
        qd.includeNamedSet("SelectedMeasures");
        getAxis(axis).addDimension(qd);
    }

    /**
     * Same as setUpMeasuresDimension but takes AdhocField objects, with the same single-call
     * limit.
     */
    public void setUpMeasuresDimension2(Axis axis, List<AdhocField> measures) throws OlapException {
        TurboQueryDimension qd = getTurboDimension("Measures");
        List<Member> measureMembers = new ArrayList<Member>();
        for(AdhocField m: measures) {
            measureMembers.add(getCube().lookupMember(IdentifierNode.ofNames("Measures", m.getName()).getSegmentList()));
        }
        addNamedSet("SelectedMeasures", createSetNode(measureMembers));
        qd.includeNamedSet("SelectedMeasures");
        getAxis(axis).addDimension(qd);
    }

    public void setUpToggledTuple(QueryAxis axis, List<Member> tuple, AdhocQueryLevel nextVisibleLevel, boolean expand) throws OlapException {
        log.debug("setting up " + (expand ? "expanded" : "collapsed") + " tuple " + tuple + " for level " + nextVisibleLevel.getOriginalName());
        // The tuple position i is matched to the axis dimension at index i, so the tuple must
        // follow the axis dimension order. If any member fails the filter check, the method
        // returns without changing the query.
        for(int i = 0; i < tuple.size(); i++) {
            if ( ! isExpandedMemberIncludedByFilters((TurboQueryDimension) axis.getDimensions().get(i), tuple.get(i)) ) {
                log.debug("toggled tuple " + tuple + " got caught by the pre-filter");
                return;
            }
        }
        int lastMemberIndex = tuple.size() - 1;
        TurboQueryDimension lastDim = (TurboQueryDimension)axis.getDimensions().get(lastMemberIndex);
        Member toggledMember = tuple.get(lastMemberIndex);
        Selection selection;
        if (expand) {
            // Only the last tuple member is expanded or collapsed, down to nextVisibleLevel.
            selection = lastDim.includeDescendants(toggledMember, nextVisibleLevel.getOriginalName());
        } else {
            selection = lastDim.excludeDescendants(toggledMember, nextVisibleLevel.getOriginalName());
        }
        // Each earlier tuple member is included on its dimension if not already present, and is
        // attached as context to the toggled selection.
        for (int i = 0; i < tuple.size() - 1; i++) {
            QueryDimension dim = axis.getDimensions().get(i);
            log.debug("including member " + tuple.get(i) + " and adding it as context");
            Member contextMember = tuple.get(i);
            Selection contextSelection = dim.createSelection(contextMember);
            if (!dim.getInclusions().contains(contextSelection)) {
                dim.include(contextMember);
            }
            selection.addContext(contextSelection);
        }
    }

    /** <p>a toggled tuple member will match the deepest level found
     * in the selection.  We want filtering here to work properly,
     * where the toggled tuple is a descendant of the selected
     * level.
     * </p>
     */
    private boolean isExpandedMemberIncludedByFilters(TurboQueryDimension qDim, Member member) {
        // Level inclusions pass any member at the included depth or deeper. For example, an
        // included level at depth 2 passes a member at depth 3.
        boolean included = false;
        for(Selection inc: qDim.getInclusions()) {
            if (inc.getRootElement() instanceof Member) {
                // member selections are checked against the filter members below
            } else if (inc.getRootElement() instanceof Level) {
                Level includedLevel = (Level)inc.getRootElement();
                if (member.getLevel().getDepth() >= includedLevel.getDepth()) {
                    included = true;
                    break;
                }
            }
        }
        List<Member> filterMembers = qDim.getFilterMembers();
        // With no filter members, nothing restricts the dimension and the member passes.
        if (filterMembers.isEmpty()) {
            included = true;
        }
        if (!included) {
            // if we have any member selections, check against those
            int deepestMemberLevel = 0;
            // Only filter members at the greatest depth are compared. For example, with filters at
            // depths 1 and 2, deepestMemberLevel becomes 2, and those members are selected through
            // MemberUtils.getMembersOnLevel.
            for(Member m: filterMembers) {
                deepestMemberLevel = Math.max(deepestMemberLevel, m.getDepth());
            }
            filterMembers = MemberUtils.getMembersOnLevel(filterMembers, deepestMemberLevel);
            for(Member m: filterMembers) {
                if (MDXGenerator.isChildOrEqualTo(member, m)) {
                    included = true;
                    break;
                }
            }
        }
        if (included) {
            // need to check member exclusions
            for(Selection inc: qDim.getExclusions()) {
                if (inc.getRootElement() instanceof Member) {
                    Member includedMember = (Member)inc.getRootElement();
                    if (MDXGenerator.isChildOrEqualTo(member, includedMember)) {
                        included = false;
                        break;
                    }
                }
            }
        }
        return included;
    }

    public void setUpDimension(Axis axis, AdhocQueryDimension dimension) throws OlapException {
        TurboQueryDimension qd = getTurboDimension(dimension.getName());
        List<Member> selections = dimensionSelectionMap.get(dimension.getName());
        List<Member> exclusions = dimensionExclusionMap.get(dimension.getName());

        boolean excludeOnParentLevel = false;
        boolean excludeOnCurrentLevel = false;
        List<Member> parentLevelMembers = new ArrayList<Member>();
        List<Member> currentLevelMembers = new ArrayList<Member>();
        AdhocQueryLevel visibleParentLevel = null;

        // A named hierarchy is matched by its unique name with brackets removed. Levels are later
        // fetched from the hierarchy by depth, so the name must match one of the dimension's
        // hierarchies.
        String inUsedHierarchy = dimension.getInUsedHierarchy();
        Hierarchy hierarchy = null;
        if (inUsedHierarchy != null) {
            for(Hierarchy fountHierarchy: qd.getDimension().getHierarchies()) {
                if (fountHierarchy.getUniqueName().replaceAll("[\\[\\]]", "").equals(inUsedHierarchy)) {
                    hierarchy = fountHierarchy;
                    break;
                }
            }
        } else {
            hierarchy = qd.getDimension().getDefaultHierarchy();
        }

        for(AdhocQueryLevel queryLevel: dimension.getLevelByHierarchy(inUsedHierarchy)) {
            // The previous level's members become the parents only when that level produced
            // members. After an empty level, the older parents carry forward.
            if ( currentLevelMembers.size() > 0 ) {
                parentLevelMembers = currentLevelMembers;
                excludeOnParentLevel = excludeOnCurrentLevel;
            }
            currentLevelMembers = new ArrayList<Member>();
            excludeOnCurrentLevel = false;
            // Recursive levels are skipped after the reset, so they contribute no members.
            if (queryLevel.getRecursiveLevelNumber() > 0) {
                continue;
            }

            int levelToInclude = queryLevel.getDepth();
            if (selections != null) {
                // When selections exist below this level, the members kept for this level are
                // replaced by what MemberUtils.getParentMembers returns for them and the lower
                // members.
                currentLevelMembers = MemberUtils.getMembersOnLevel(selections, levelToInclude);
                List<Member> lowerLevelMembers = MemberUtils.getMembersBelowLevel(selections, levelToInclude);
                if (lowerLevelMembers.size() > 0) {
                    currentLevelMembers = MemberUtils.getParentMembers(currentLevelMembers, lowerLevelMembers);
                }
            }
            // Exclusions are used only when no selection members apply at this level. The members
            // from the exclusion list at this depth are gathered.
            if (exclusions != null && currentLevelMembers.isEmpty()) {
                excludeOnCurrentLevel = true;
                for(Member m: exclusions) {
                    if (levelToInclude == m.getDepth()) {
                        currentLevelMembers.add(m);
                    }
                }
            }

            // Hidden levels still compute members above, so they can act as parents for the next
            // level, but they add no selection and do not become visibleParentLevel.
            if ( ! queryLevel.isVisible() ) {
                continue;
            }
            if (currentLevelMembers.size() > 0) {
                log.debug("level " + queryLevel.getOriginalName() + " equal to selection level");
                for(Member m: currentLevelMembers) {
                    if (excludeOnCurrentLevel) {
                        qd.exclude(m);
                    } else {
                        qd.include(m);
                    }
                }
                if (excludeOnCurrentLevel) {
                    // The level is fetched by using its depth as an index into the hierarchy's
                    // level list.
                    Level level = hierarchy.getLevels().get(levelToInclude);
                    log.debug("including level " + level.getName() + " on " + qd.getName() + " because we are excluding from them");
                    if (parentLevelMembers.size() > 0) {
                        qd.excludeDescendants(parentLevelMembers, queryLevel.getOriginalName());
                    } else {
                        // The whole level is included so that the exclusions have members to
                        // subtract from.
                        qd.include(level);
                    }
                }
            } else if (visibleParentLevel == null || visibleParentLevel.isExpanded()) {
                if (parentLevelMembers.size() > 0) {
                    log.debug("level " + queryLevel.getOriginalName() + ": below a selection with parent level expanded, creating descendant selection");
                    if ( excludeOnParentLevel ) {
                        qd.excludeDescendants(parentLevelMembers, queryLevel.getOriginalName());
                    } else {
                        qd.includeDescendants(parentLevelMembers, queryLevel.getOriginalName());
                    }
                } else {
                    Level level = hierarchy.getLevels().get(levelToInclude);
                    // A single-member level, such as an all level, is included as that one member
                    // rather than as the level.
                    if (level.getCardinality() == 1) {
                        Member all = level.getMembers().get(0);
                        log.debug("including all member " + all.getName() + " on " + qd.getName());
                        qd.include(all);
                    } else {
                        log.debug("including level " + level.getName() + " on " + qd.getName());
                        qd.include(level);
                    }
                }

            }
            visibleParentLevel = queryLevel;
        }
        // PRE hierarchize mode is set for every dimension set up here.
        qd.setHierarchizeMode(QueryDimension.HierarchizeMode.PRE);
        getAxis(axis).addDimension(qd);
    }

    private void addFilter(AxisNode axisNode) {
        Expression filter = getFilter(axisNode.getAxis());
        if (filter == null) {
            // do nothing
            return;
        }
        axisNode.getExpression();
    }

    public static IdentifierNode createIdentifierNode(String ... parts) {
        List<IdentifierSegment> segs = new ArrayList<IdentifierSegment>();
        for(String part: parts) {
            segs.add(new NameSegment(part));
        }
        return new IdentifierNode(segs);
    }

    public Status getStatus() {
        QueryAxis rowAxis = getAxis(Axis.ROWS);
        QueryAxis columnAxis = getAxis(Axis.COLUMNS);
        // An empty column axis yields EMPTY when rows are empty too, and MISSING_COLUMN_AXIS
        // otherwise. This happens before any other check.
        if (columnAxis.getDimensions().isEmpty()) {
            // either empty or missing column axis
            return rowAxis.getDimensions().isEmpty() ? Status.EMPTY : Status.MISSING_COLUMN_AXIS;
        }

        // has a column axis, but some dims on that axis are empty.
        if ( ! getEmptyDimensions().isEmpty() ) {
            return Status.EMPTY_DIMENSION;
        }

        // has a row axis but missing measures dimension
        Axis measuresAxis = getDimension("Measures").getAxis().getLocation();
        // The measures dimension must sit on rows or columns. A null location or any other axis
        // counts as missing.
        if (measuresAxis == null ||
                !(measuresAxis.equals(Axis.ROWS) ||
                        measuresAxis.equals(Axis.COLUMNS))) {
            return Status.MISSING_MEASURE_DIMENSION;
        }
        // all is well if we got this far.
        return Status.OK;
    }

    public Set<String> getEmptyDimensions() {
        Set<String> emptyDims = new HashSet<String>();
        // Only the row and column axes are inspected. A dimension with no inclusions is reported
        // by name, once.
        for(QueryDimension dim: getAxis(Axis.ROWS).getDimensions()) {
            if (dim.getInclusions().isEmpty()) {
                emptyDims.add(dim.getName());
            }
        }
        for(QueryDimension dim: getAxis(Axis.COLUMNS).getDimensions()) {
            if (dim.getInclusions().isEmpty()) {
                emptyDims.add(dim.getName());
            }
        }
        return emptyDims;
    }

    public void setFilterMap(Map<Axis, Expression> filterMap) {
        this.filterMap = filterMap;
    }

    public Map<Axis, Expression> getFilterMap() {
        return filterMap;
    }

    public void setFilter(Axis axis, Expression expr) {
        filterMap.put(axis, expr);
    }

    public Expression getFilter(Axis axis) {
        return filterMap.get(axis);
    }
}
