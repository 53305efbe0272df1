/*
 * Builds an MDX SELECT from an olap4j query whose cube dimensions are all swapped for
 * TurboQueryDimension instances in the constructor. Callers first record per-dimension member
 * lists with include and exclude. They then place dimensions on axes with setUpDimension and
 * setUpMeasuresDimension, which turn those lists into level-by-level selections. addSlicerFilter,
 * addCalculatedMember and addNamedSet collect nodes in this object, and getSelect emits them as
 * WITH clauses and a FILTER axis around the parent's axes. include and exclude must run before
 * setUpDimension, because it reads the lists only at that moment.
 */
package com.brirenex.ji.adhoc.mdx;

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

import org.apache.log4j.Logger;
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

    public enum Status {
        OK,
        MISSING_MEASURE_DIMENSION,
        MISSING_COLUMN_AXIS,
        EMPTY_DIMENSION,
        EMPTY,
        EMPTY_RESULT_AXIS
    }

    private Logger log = Logger.getLogger(MDXGenerator.class);
    /**
     * Per-axis filter expressions, read by getFilter; setFilterMap swaps in the caller's own map
     * instance.
     */
    private Map<Axis, Expression> filterMap = new TreeMap<Axis, Expression>();
    /**
     * Insertion order is kept so WITH MEMBER clauses come out in the order they were added; the
     * key is the identifier that other expressions use to refer to the member.
     */
    private Map<IdentifierNode, ParseTreeNode> calculatedMembers = new LinkedHashMap<IdentifierNode, ParseTreeNode>();
    private Map<IdentifierNode, ParseTreeNode> namedSets = new LinkedHashMap<IdentifierNode, ParseTreeNode>();
    /**
     * Entries are either MemberNodes or identifiers of aggregate calculated members; getSlicer
     * wraps them all in one tuple.
     */
    private List<ParseTreeNode> slicerMembers = new ArrayList<ParseTreeNode>();
    /**
     * Keyed by dimension name; the first list given for a name is stored itself, so later include
     * calls add into that caller-supplied list.
     */
    private Map<String, List<Member>> dimensionSelectionMap = new HashMap<String, List<Member>>();
    private Map<String, List<Member>> dimensionExclusionMap = new HashMap<String, List<Member>>();

    /**
     * Generates the mdx nodes for a property [dim].[Properties] ([OPTIONAL ...] [prop])
     *
     * @param parts dim, [OPTIONAL...], prop
     * @return a new IdentifierNode
     */
    public static IdentifierNode createPropertyNode(String... parts) {
        List<IdentifierSegment> segs = new ArrayList<IdentifierSegment>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            segs.add(new NameSegment(null, part, last ? Quoting.UNQUOTED : Quoting.QUOTED));
        }
        return new IdentifierNode(segs);
    }

    /**
     * Creates a {member set node}
     *
     * @param members
     * @return the new ParseTreeNode array of ParseTreeNodes
     */
    public static ParseTreeNode createSetNode(List<Member> members) {
        // Members keep their list order inside the braces; an empty list yields {}.
        List<ParseTreeNode> memberNodes = toNodeList(members);

        return new CallNode(null, "{}", Syntax.Braces, memberNodes);
    }

    /**
     * Creates a (member tuple node)
     *
     * @param members
     * @return the new ParseTreeNode array of ParseTreeNodes
     */
    public static ParseTreeNode createTupleNode(List<Member> members) {
        List<ParseTreeNode> memberNodes = toNodeList(members);

        return new CallNode(null, "()", Syntax.Parentheses, memberNodes);
    }

    /**
     * Wraps each member in a MemberNode, keeping list order.
     */
    protected static List<ParseTreeNode> toNodeList(List<Member> members) {
        List<ParseTreeNode> memberNodes = new ArrayList<ParseTreeNode>();
        for (Member m : members) {
            memberNodes.add(new MemberNode(null, m));
        }
        return memberNodes;
    }

    /**
     * Yields Name(arg1, arg2, ...), e.g. Aggregate({...}) or Except(a, b).
     */
    public static ParseTreeNode createFunctionNode(String functionName,
                                                   ParseTreeNode... args) {

        return new CallNode(null, functionName, Syntax.Function, args);
    }

    public TurboQuery(Cube cube) throws SQLException {
        this("", cube);
    }

    public TurboQuery(String name, Cube cube) throws SQLException {
        // The parent constructor runs first; its default query dimensions are then discarded
        // below.
        super(name, cube);

        // replace the default query dimensions with TurboQueryDimension instances
        unused.getDimensions().clear();
        // Clearing the name map means getDimension resolves only to the instances added below,
        // which getTurboDimension's cast depends on.
        dimensionMap.clear();

        // One TurboQueryDimension per cube dimension, all starting on the unused axis.
        for (Dimension dimension : cube.getDimensions()) {
            TurboQueryDimension queryDimension = new TurboQueryDimension(
                    this, dimension);
            unused.getDimensions().add(queryDimension);
            dimensionMap.put(queryDimension.getName(), queryDimension);
        }

    }

    /**
     * The cast holds for every name registered by the constructor.
     */
    public TurboQueryDimension getTurboDimension(String name) {
        return (TurboQueryDimension) getDimension(name);
    }

    @Override
    public SelectNode getSelect() {
        // Only the parent's axis list is reused; the WITH list, cube node and slicer are rebuilt
        // from this object's state, and no cell properties are requested.
        SelectNode selectNode = super.getSelect();
        for (AxisNode axisNode : selectNode.getAxisList()) {
            addFilter(axisNode);
        }
        return new SelectNode(null, getWithNodes(), selectNode.getAxisList(),
                new CubeNode(null, this.cube), getSlicer(),
                new ArrayList<IdentifierNode>());
    }


    private List<ParseTreeNode> getWithNodes() {

        // Calculated members come first, then named sets, each group in insertion order.
        List<ParseTreeNode> withNodes = new ArrayList<ParseTreeNode>();
        for (IdentifierNode id : calculatedMembers.keySet()) {
            withNodes.add(new WithMemberNode(null, id, calculatedMembers.get(id), Collections.emptyList()));
        }
        for (IdentifierNode id : namedSets.keySet()) {
            withNodes.add(new WithSetNode(null, id, namedSets.get(id)));
        }

        return withNodes;
    }


    /**
     * The identifier is [dim].[name]; a second add with the same dim and name throws, so only one
     * multi-member slicer per dimension fits under the fixed name "slicer".
     */
    public IdentifierNode addCalculatedMember(String dim, String name, ParseTreeNode expr) {
        IdentifierNode calcMemberId = createIdentifierNode(dim, name);

        if (calculatedMembers.containsKey(calcMemberId)) {
            throw new IllegalArgumentException("adding duplicate calculated member for dimension '" + dim + "' and name '" + name + "'");
        }

        calculatedMembers.put(calcMemberId, expr);
        return calcMemberId;
    }


    /**
     * setUpMeasuresDimension always uses "SelectedMeasures", so calling it twice on one query
     * reaches this exception.
     */
    public IdentifierNode addNamedSet(String name, ParseTreeNode expr) {
        IdentifierNode namedSetId = createIdentifierNode(name);

        if (namedSets.containsKey(namedSetId)) {
            throw new IllegalArgumentException("adding duplicate named set for name '" + name + "'");
        }

        namedSets.put(namedSetId, expr);
        return namedSetId;
    }

    private AxisNode getSlicer() {
        // With no slicer members the SELECT gets no FILTER axis.
        if (slicerMembers.isEmpty()) {
            return null;
        }

        ParseTreeNode slicerExpr = new CallNode(null, "()", Syntax.Parentheses, slicerMembers);
        return new AxisNode(null, false, Axis.FILTER, new ArrayList<IdentifierNode>(),
                slicerExpr);
    }

    public void addSlicerFilter(List<Member> members, boolean exclude) {

        // An empty list returns null, so the call adds nothing.
        ParseTreeNode memberExpression = createMemberExpression(members, exclude);
        if (memberExpression == null) {
            return;
        }

        // A lone included member can go straight into the slicer tuple; a set or Except expression
        // is wrapped as Aggregate(...) in a calculated member [dim].[slicer], whose identifier
        // then stands in the tuple.
        if (memberExpression instanceof MemberNode) {
            slicerMembers.add(memberExpression);
        } else {

            ParseTreeNode aggExpr = createFunctionNode("Aggregate", memberExpression);
            // The dimension name comes from the first member only, so all members are expected to
            // share it.
            String dimName = members.get(0).getDimension().getName();
            IdentifierNode aggMemberName = addCalculatedMember(dimName, "slicer", aggExpr);
            slicerMembers.add(aggMemberName);
        }
    }

    public static ParseTreeNode createMemberExpression(List<Member> members,
                                                       boolean exclude) {
        // Empty input gives null, which callers must check.
        if (members.size() == 0) {
            return null;
        }

        // optimizations and fixes for single member
        if (members.size() == 1 && !exclude) {
            return new MemberNode(null, members.get(0));
        }

        String hierarchyName = null;
        if (members.get(0).getHierarchy() != null) {
            // Brackets are stripped because createPropertyNode re-quotes the name, so unique name
            // [Store] becomes Store and then [Store] again.
            hierarchyName = members.get(0).getHierarchy().getUniqueName().replaceAll("[\\[\\]]", "");
        }
        if (hierarchyName == null) {
            hierarchyName = members.get(0).getDimension().getName();
        }

        ParseTreeNode memberSet = createSetNode(members);

        if (exclude) {
            // member set AND member expression should have
            // same level
            String levelName = members.get(0).getLevel().getName();
            // For excluded City members of Store this gives Except([Store].[City].Members, {m1,
            // m2}), i.e. every City member but the listed ones.
            ParseTreeNode levelMembers = createPropertyNode(hierarchyName, levelName, "Members");

            ParseTreeNode exceptExpr = createFunctionNode("Except", levelMembers, memberSet);
            memberSet = exceptExpr;
        }

        return memberSet;
    }

    public void include(String dimName, List<Member> members) {
        // Repeated calls for one name accumulate; the first list passed becomes the stored one and
        // grows with later calls.
        List<Member> includes = dimensionSelectionMap.get(dimName);
        if (includes == null) {
            dimensionSelectionMap.put(dimName, members);
        } else {
            includes.addAll(members);
        }
    }

    public void exclude(String dimName, List<Member> members) {
        // Same accumulation as include, kept in the separate exclusion map.
        List<Member> excludes = dimensionExclusionMap.get(dimName);
        if (excludes == null) {
            dimensionExclusionMap.put(dimName, members);
        } else {
            excludes.addAll(members);
        }
    }


    public void setUpMeasuresDimension(Axis axis, List<AdhocColumn> measures) throws OlapException {

        // Each measure is found by name under [Measures]. The found members are then put in the
        // named set SelectedMeasures, which the dimension selects before it is placed on the axis.
        TurboQueryDimension qd = getTurboDimension("Measures");

        List<Member> measureMembers = new ArrayList<Member>();
        for (AdhocColumn m : measures) {
            measureMembers.add(getCube().lookupMember(IdentifierNode.ofNames("Measures", m.getName()).getSegmentList()));
        }
        addNamedSet("SelectedMeasures", TurboQuery.createSetNode(measureMembers));
        qd.includeNamedSet("SelectedMeasures");
        getAxis(axis).addDimension(qd);
    }


    public void setUpToggledTuple(QueryAxis axis, List<Member> tuple, AdhocQueryLevel nextVisibleLevel, boolean expand)
            throws OlapException {

        log.debug("setting up " + (expand ? "expanded" : "collapsed") + " tuple " + tuple + " for level "
                + nextVisibleLevel.getOriginalName());

        // we assume the last member in the tuple is toggled, and the preceding ones are needed as
        // context
        int lastMemberIndex = tuple.size() - 1;

        // Precondition: the axis dimensions line up position for position with the tuple members,
        // so the last dimension owns the toggled member.
        TurboQueryDimension lastDim = (TurboQueryDimension) axis.getDimensions().get(lastMemberIndex);
        Member toggledMember = tuple.get(lastMemberIndex);

        // invalid. don't do anything
        if (!isIncluded(lastDim, toggledMember)) {
            return;
        }

        Selection selection;
        if (expand) {
            // Expanding adds a descendants inclusion down to nextVisibleLevel, while collapsing
            // adds the same selection as an exclusion; either selection then receives the context
            // below.
            selection = lastDim.includeDescendants(toggledMember, nextVisibleLevel.getOriginalName());
        } else {
            selection = lastDim.excludeDescendants(toggledMember, nextVisibleLevel.getOriginalName());
        }


        // Every member before the last gets an inclusion on its own dimension if none is there
        // yet, and it becomes context of the toggle selection so the toggle applies only under
        // that tuple.
        for (int i = 0; i < tuple.size() - 1; i++) {
            QueryDimension dim = (QueryDimension) axis.getDimensions().get(i);

            // we don't need to infer a level here, and we don't create descendant selections, we just
            // need to add an inclusion and use it as a context to the expanded/collapsed selection we
            // already made

            log.debug("including member " + tuple.get(i) + " and adding it as context");
            Member contextMember = tuple.get(i);
            Selection contextSelection = dim.createSelection(contextMember);
            // This avoids adding a second inclusion when an equal selection is already present.
            if (!dim.getInclusions().contains(contextSelection)) {
                dim.include(contextMember);
            }
            selection.addContext(contextSelection);
        }
    }


    /**
     * Two passes are made. First, the member counts as included when MDXGenerator.isChildOrEqualTo
     * holds against an included member, or when its depth is at least an included level's depth.
     * Second, any member exclusion that matches the same way overrides that. Other selection kinds
     * and level exclusions are ignored, so a member at depth 3 under an included depth-2 level is
     * included unless an exclusion matches it.
     */
    private boolean isIncluded(QueryDimension qDim, Member member) {
        boolean included = false;

        for (Selection inc : qDim.getInclusions()) {
            if (inc.getRootElement() instanceof Member) {
                Member includedMember = (Member) inc.getRootElement();
                if (!MDXGenerator.isChildOrEqualTo(member, includedMember)) {
                    continue;
                }
                included = true;
            } else if (inc.getRootElement() instanceof Level) {
                Level includedLevel = (Level) inc.getRootElement();
                if (member.getLevel().getDepth() < includedLevel.getDepth()) {
                    continue;
                }
                included = true;
            } else {
                continue;
            }
            break;
        }

        if (included) {
            for (Selection inc : qDim.getExclusions()) {
                if (inc.getRootElement() instanceof Member) {
                    Member includedMember = (Member) inc.getRootElement();
                    if (MDXGenerator.isChildOrEqualTo(member, includedMember)) {
                        included = false;
                        break;
                    }
                }
            }
        }


        return included;
    }

    /* For each hierarchy used by a qDim find trigger level */
    public void setUpDimension(Axis axis, AdhocQueryDimension dimension) throws OlapException {

        // The levels of the chosen hierarchy are walked top-down. At each level the code works out
        // which members to select, then adds inclusions, exclusions, descendant selections or a
        // whole-level inclusion, and finally puts the dimension on the axis.
        TurboQueryDimension qd = getTurboDimension(dimension.getName());

        List<Member> selections = dimensionSelectionMap.get(dimension.getName());
        List<Member> exclusions = dimensionExclusionMap.get(dimension.getName());

        boolean excludeOnParentLevel = false;
        boolean excludeOnCurrentLevel = false;

        List<Member> parentLevelMembers = new ArrayList<Member>();
        List<Member> currentLevelMembers = new ArrayList<Member>();
        AdhocQueryLevel visibleParentLevel = null;

        // The hierarchy is matched by unique name with brackets stripped; without a name the
        // dimension's default hierarchy is used.
        String inUsedHierarchy = dimension.getInUsedHierarchy();
        Hierarchy hierarchy = null;
        if (inUsedHierarchy != null) {
            for (Hierarchy fountHierarchy : qd.getDimension().getHierarchies()) {
                if (fountHierarchy.getUniqueName().replaceAll("[\\[\\]]", "").equals(inUsedHierarchy)) {
                    hierarchy = fountHierarchy;
                    break;
                }
            }
        } else {
            hierarchy = qd.getDimension().getDefaultHierarchy();
        }

        for (AdhocQueryLevel queryLevel : dimension.getLevelByHierarchy(inUsedHierarchy)) {

            // The last non-empty member list carries down, so a level with no selection of its own
            // leaves the earlier members as parents for deeper levels.
            if (currentLevelMembers.size() > 0) {
                parentLevelMembers = currentLevelMembers;
                excludeOnParentLevel = excludeOnCurrentLevel;
            }

            currentLevelMembers = new ArrayList<Member>();
            // Per-level state is reset before the recursive-level skip, so a skipped level
            // contributes no members.
            excludeOnCurrentLevel = false;

            if (queryLevel.getRecursiveLevelNumber() > 0) continue;

            // The depth is also used as an index into hierarchy.getLevels(), assuming depth equals
            // list position.
            int levelToInclude = queryLevel.getDepth();

            if (selections != null) {
                // If deeper selections exist, the members at this depth are replaced via
                // MemberUtils.getParentMembers using those deeper members.
                currentLevelMembers = MemberUtils.getMembersOnLevel(selections, levelToInclude);
                List<Member> lowerLevelMembers = MemberUtils.getMembersBelowLevel(selections, levelToInclude);

                if (lowerLevelMembers.size() > 0) {
                    currentLevelMembers = MemberUtils.getParentMembers(currentLevelMembers, lowerLevelMembers);
                }
            }

            // Exclusions are consulted only when inclusions gave nothing at this depth, and only
            // members whose depth equals this level's count.
            if (exclusions != null && currentLevelMembers.isEmpty()) {
                excludeOnCurrentLevel = true;

                for (Member m : exclusions) {
                    if (levelToInclude == m.getDepth()) {
                        currentLevelMembers.add(m);
                    }
                }
            }

            // Hidden levels still compute members so lower visible levels can use them as parents,
            // but they add no selection and never become visibleParentLevel.
            if (!queryLevel.isVisible()) {
                continue;
            }

            if (currentLevelMembers.size() > 0) {
                // selection level is equal to this
                log.debug("level " + queryLevel.getOriginalName() + " equal to selection level");

                for (Member m : currentLevelMembers) {
                    // The whole level gets one mode: all members are excluded or all are included.
                    if (excludeOnCurrentLevel) {
                        qd.exclude(m);
                    } else {
                        qd.include(m);
                    }
                }

                if (excludeOnCurrentLevel) {
                    Level level = hierarchy.getLevels().get(levelToInclude);
                    log.debug("including level " + level.getName() + " on " + qd.getName() + " because we are excluding from them");
                    // if we exclude from this level, we also need to
                    // include us
                    if (parentLevelMembers.size() > 0) {
                        // With members on a higher level, the exclusion is expressed as
                        // descendants of those members at this level instead of including the
                        // whole level.
                        qd.excludeDescendants(parentLevelMembers, queryLevel.getOriginalName());
                    } else {
                        qd.include(level);
                    }
                }
            } else if (visibleParentLevel == null || visibleParentLevel.isExpanded()) {
                // a hierarchy can have a selection at level X, and another at, say, level X+N. That gives a level X+1 selection
                // in one turn, and a level X+2 selection
                // for the other. We cannot apply a level X+2 selection on top of a a level X+1 selection. This it's important to know, in that situation, if
                // the X+1 level is visible, and expanded.
                if (parentLevelMembers.size() > 0) {
                    log.debug("level " + queryLevel.getOriginalName() + ": below a selection with parent level expanded, creating descendant selection");
                    // The parent's mode carries down: an excluding parent gives excluded
                    // descendants, otherwise included ones.
                    if (excludeOnParentLevel) {
                        qd.excludeDescendants(parentLevelMembers, queryLevel.getOriginalName());
                    } else {
                        qd.includeDescendants(parentLevelMembers, queryLevel.getOriginalName());
                    }
                } else {
                    Level level = hierarchy.getLevels().get(levelToInclude);
                    if (level.getCardinality() == 1) {
                        // optimize cardinality 1, so it does not generate descendants of the all member
                        Member all = level.getMembers().get(0);
                        log.debug("including all member " + all.getName() + " on " + qd.getName());
                        qd.include(all);
                    } else {

                        log.debug("including level " + level.getName() + " on " + qd.getName());
                        qd.include(level);
                    }
                }
            }


            // Only visible, non-recursive levels reach this point, so the next level checks
            // expansion against the nearest visible one above it.
            visibleParentLevel = queryLevel;

        }

        // PRE hierarchize mode orders parents before their children in the result.
        qd.setHierarchizeMode(QueryDimension.HierarchizeMode.PRE);
        getAxis(axis).addDimension(qd);
    }


    private void addFilter(AxisNode axisNode) {
        Expression filter = getFilter(axisNode.getAxis());
        if (filter == null) return;

        axisNode.getExpression();
    }


    /**
     * Every part is bracket-quoted by NameSegment's one-argument constructor, so ("Store",
     * "slicer") gives [Store].[slicer].
     */
    public static IdentifierNode createIdentifierNode(String... parts) {
        List<IdentifierSegment> segs = new ArrayList<IdentifierSegment>();
        for (String part : parts) {
            segs.add(new NameSegment(part));
        }
        return new IdentifierNode(segs);
    }

    /**
     * Checks run in order and the first failure wins. Empty columns give EMPTY when rows are empty
     * too, else MISSING_COLUMN_AXIS. Then any row or column dimension without inclusions gives
     * EMPTY_DIMENSION. Then Measures must sit on rows or columns, so Measures on the unused or
     * filter axis gives MISSING_MEASURE_DIMENSION.
     */
    public Status getStatus() {
        QueryAxis rowAxis = getAxis(Axis.ROWS);
        QueryAxis columnAxis = getAxis(Axis.COLUMNS);

        if (columnAxis.getDimensions().isEmpty()) {
            return rowAxis.getDimensions().isEmpty() ? Status.EMPTY : Status.MISSING_COLUMN_AXIS;
        }

        if (!getEmptyDimensions().isEmpty()) {
            return Status.EMPTY_DIMENSION;
        }

        Axis measuresAxis = getDimension("Measures").getAxis().getLocation();
        if (measuresAxis == null || !(measuresAxis.equals(Axis.ROWS) || measuresAxis.equals(Axis.COLUMNS))) {
            return Status.MISSING_MEASURE_DIMENSION;
        }

        return Status.OK;
    }

    /**
     * Names from both axes are collected into a set, so a name found twice is listed once; an
     * empty set means every placed dimension has at least one inclusion.
     */
    public Set<String> getEmptyDimensions() {
        Set<String> emptyDims = new HashSet<String>();

        for (QueryDimension dim : getAxis(Axis.ROWS).getDimensions()) {
            if (dim.getInclusions().isEmpty()) {
                emptyDims.add(dim.getName());
            }
        }

        for (QueryDimension dim : getAxis(Axis.COLUMNS).getDimensions()) {
            if (dim.getInclusions().isEmpty()) {
                emptyDims.add(dim.getName());
            }
        }

        return emptyDims;
    }

    public void setFilterMap(Map<Axis, Expression> filterMap) {
        // The map is kept by reference, so later setFilter calls write into the caller's map.
        this.filterMap = filterMap;
    }

    public Map<Axis, Expression> getFilterMap() {
        return filterMap;
    }

    /**
     * A later call for the same axis replaces the earlier expression.
     */
    public void setFilter(Axis axis, Expression expr) {
        filterMap.put(axis, expr);
    }

    public Expression getFilter(Axis axis) {
        // Returns null when no filter was set for that axis.
        return filterMap.get(axis);
    }
}
