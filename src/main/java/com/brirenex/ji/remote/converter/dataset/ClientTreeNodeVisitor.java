/*
 * Builds a client axis tree from a dimension engine tree node. Each non-All member gets an index
 * into a per-level label table, and each leaf gets a data index when measures are shown.
 * createClientTreeNodeAxis wraps the root and starts visit, which walks the children depth first
 * and recurses with the level computed by getChildLevel. The label tables in memberLevels and the
 * leaf counter are shared across the whole walk and are never reset, so a second call on the same
 * visitor continues the numbering. getMemberLevels exposes the tables afterwards.
 */
package com.brirenex.ji.remote.converter.dataset;

import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.MeasureDimensionMember;
import com.brirenex.commons.dimengine.Olap4jAllDimensionMember;
import com.brirenex.commons.dimengine.Olap4jDimensionMember;
import com.brirenex.commons.dimengine.Olap4jPlaceHolderDimensionMember;
import com.brirenex.commons.dimengine.RangeDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.formatting.IsoCategorizationFormatter;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientAxisNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public class ClientTreeNodeVisitor {
    /**
     * Starts at -1 so the first leaf reached by the depth-first walk gets data index 0, the next
     * gets 1, and so on.
     */
    private AtomicInteger measureCounter;
    /**
     * One insertion-ordered map per level, from member label to member index. levelSize must
     * exceed the deepest level visited, because addMemberToCurrentLevel looks the map up by list
     * index.
     */
    private List<Map<String,Integer>> memberLevels;
    private boolean isMeasurePresented;
    private IsoCategorizationFormatter categorizationFormatter;

    public ClientTreeNodeVisitor(int levelSize, boolean isMeasurePresented,
                                 IsoCategorizationFormatter categorizationFormatter) {
        this.isMeasurePresented = isMeasurePresented;
        this.categorizationFormatter = categorizationFormatter;
        this.measureCounter = new AtomicInteger(-1);
        this.memberLevels = new ArrayList<Map<String, Integer>>();
        while (memberLevels.size() < levelSize) {
            this.memberLevels.add(new LinkedHashMap<String, Integer>());
        }
    }

    public ClientAxisNode createClientTreeNodeAxis (TreeNode node) {
        ClientAxisNode clientTreeNode = new ClientAxisNode();
        clientTreeNode.setAll(isAllTreeNode(node));
        clientTreeNode.setDataIdx(getDataIndex(node));
        // The root itself gets no member index; its children start on level 0.
        List<ClientAxisNode> children = visit(node, 0);
        if (!children.isEmpty()) {
            clientTreeNode.setChildren(children);
        }
        return clientTreeNode;
    }

    /**
     * The level is the child's depth below the node passed to createClientTreeNodeAxis: its direct
     * children are level 0; a collapsed member's measures are on the level below those it folds away.
     * Children lists are set only when non-empty, so leaves carry none.
     */
    public List<ClientAxisNode> visit(TreeNode node, int level) {
        List<ClientAxisNode> result = new ArrayList<ClientAxisNode>();
        if (node.hasChildren()) {
            // direct children of the node, relative to it
            int nextLevel = 1;
            Iterator<TreeNode> treeNodeIterator = node.iterateLevelWithHigherLeaves(nextLevel);
            while (treeNodeIterator.hasNext()) {
                TreeNode childNode = treeNodeIterator.next();
                ClientAxisNode clientTreeNode = new ClientAxisNode();
                addMemberToCurrentLevel(clientTreeNode, childNode, level);
                clientTreeNode.setAll(isAllTreeNode(childNode));
                clientTreeNode.setDataIdx(getDataIndex(childNode));
                // Recurses with the level from getChildLevel, which for a collapsed member skips
                // the levels it folds away.
                List<ClientAxisNode> children = visit(childNode, getChildLevel(childNode, level));
                if (!children.isEmpty()) {
                    clientTreeNode.setChildren(children);
                }
                result.add(clientTreeNode);
            }
        }
        return result;
    }

    /**
     * The level of the node's children. A collapsed member keeps the members of the levels below it
     * folded away and shows its measures as its children: they are on the measures' own level. For
     * example, a collapsed year of year > quarter > Measures on level 0 has its measures on level 2.
     */
    private int getChildLevel(TreeNode node, int level) {
        TreeNode folded = node.getRealNode();
        if (node.hasChildren() && node.getChildren().get(0).getMember().isMeasure()) {
            // Descends through the first unfolded child, starting from the real node. Each
            // non-measure member passed adds one level, and the walk stops at the first measure.
            // This requires every step to have at least one unfolded child until a measure is
            // reached, since get(0) is taken at each step.
            while (!(folded = folded.getUnfoldedChildren().get(0)).getMember().isMeasure()) {
                level++;
            }
        }
        return level + 1;
    }

    private void addMemberToCurrentLevel(ClientAxisNode clientTreeNode, TreeNode treeNode, int level) {
        // All members get no member index and add nothing to the level's table.
        if (isAllTreeNode(treeNode)) {
            return;
        }
        Map<String, Integer> members = memberLevels.get(level);
        String label = getMemberLabel(treeNode);
        Integer memberIndex = members.get(label);
        // A label seen before on this level reuses its index, so indices count distinct labels in
        // first-seen order: the labels 2019, 2020, 2019 get 0, 1, 0.
        if (memberIndex == null) {
            memberIndex = members.size();
            members.put(label, memberIndex);
        }
        clientTreeNode.setMemberIdx(memberIndex);
    }

    private Integer getDataIndex(TreeNode treeNode) {
        // Only leaves take a data index, and only when measures are shown; branches, and every
        // node of a measure-less axis, get null.
        if (isMeasurePresented && !treeNode.hasChildren()) {
            return measureCounter.incrementAndGet();
        }
        return null;
    }

    public List<Map<String, Integer>> getMemberLevels() {
        return memberLevels;
    }

    public String getMemberLabel(TreeNode node) {
        DimensionMember dm = node.getMember();
        switch (dm.getDimensionMemberType()) {
            case ALL:
            case EMPTY_PLACEHOLDER:
            case OTHER:
                // These member kinds have no label of their own, so the node's path name is used
                // as the label.
                return node.getPathNodeName();
            case MEASURE:
                // Measures are labelled by the fieldReference property of their measure.
                return ((MeasureDimensionMember) node.getMember()).getMeasure().getProperty("fieldReference");
            case RANGE:
                RangeDimensionMember member = ((RangeDimensionMember) node.getMember());
                // A range is labelled by its start value formatted with its categorizer, so two
                // ranges with the same start and categorizer share one member index on a level.
                return categorizationFormatter.formatByCategorizer(member.getStart(), member.getCategorizer());
            default:
                return node.getMember().getLabel(categorizationFormatter);
        }
    }

    private boolean isAllTreeNode(TreeNode treeNode) {
        // Olap4j members also count as All when their actual name is (All), which isAllMemberNode
        // checks.
        return treeNode.getMember() instanceof AllValuesDimensionMember ||
                treeNode.getMember() instanceof Olap4jPlaceHolderDimensionMember ||
                treeNode.getMember() instanceof Olap4jAllDimensionMember ||
                isAllMemberNode(treeNode);
    }

    private boolean isAllMemberNode(TreeNode node) {
        String actualMemberName = null;
        if (node.getMember() instanceof Olap4jDimensionMember) {
            actualMemberName = ((Olap4jDimensionMember) node.getMember()).getActualName();
        }
        // StringUtils.equals treats null as unequal to (All), so a member that is not an Olap4j
        // member gives false.
        return StringUtils.equals(actualMemberName, "(All)");
    }
}
