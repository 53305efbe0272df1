/*
 * On each node whose children belong to the chosen level, sorts those children by their member
 * values (measures by their label), ascending or descending as the SortAxisByHeader says. All
 * other nodes are left as they are.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.query.QueryLevel;

import java.util.Comparator;
import java.util.List;

/**
 * Sorts the members of one level by their values. The level's index in the tree (1 for the
 * first level) is given, or found among the visible levels of the axis.
 */
public class SortByHeaderTransformer extends SimpleTransformer {

    private Integer levelIndex;

    public SortByHeaderTransformer(SortAxisByHeader transformation) {
        super(transformation);
    }

    public Integer getLevelIndex() {
        return levelIndex;
    }

    public void setLevelIndex(Integer levelIndex) {
        this.levelIndex = levelIndex;
    }

    /**
     * An explicit levelIndex wins; otherwise this returns the 1-based position of the level's name
     * among the axis's visible levels. Example: visible levels Country, City with name City give
     * 2. With no axis, no name or no match it returns -1.
     */
    private int findLevelIndex() {
        if (levelIndex != null) {
            return levelIndex;
        }
        String name = ((SortAxisByHeader) getTransformation()).getLevelName();
        if (getAxis() != null && name != null) {
            List<QueryLevel> levels = getAxis().getVisibleLevels();
            for (int i = 0; i < levels.size(); i++) {
                if (name.equals(levels.get(i).getName())) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    @Override
    protected void transformChildren(TreeNodeImpl node) {
        // Children sit one level below their parent, so with index 2 only nodes whose getLevel()
        // is 1 are sorted.
        if (node.getLevel() + 1 != findLevelIndex()) {
            return;
        }
        final boolean ascending = ((SortAxisByHeader) getTransformation()).isAscending();
        sortChildren(node, new Comparator<TreeNode>() {
            public int compare(TreeNode n1, TreeNode n2) {
                Object v1 = n1.getMember().isMeasure() ? n1.getMember().getLabel(null) : n1.getMember().getValue();
                Object v2 = n2.getMember().isMeasure() ? n2.getMember().getLabel(null) : n2.getMember().getValue();
                int c = DimensionDataSetImpl.getValueOrder().compare(v1, v2);
                return ascending ? c : -c;
            }
        });
    }
}
