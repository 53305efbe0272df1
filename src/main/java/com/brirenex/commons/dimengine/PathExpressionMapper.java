package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.query.AxisName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns paths of crosstab axis nodes into the filter expression selecting the rows the nodes
 * cover: every member on a path gives a condition on its level's field (field == value; a date
 * bucket gives field in (start : end); the "other" members of a top or bottom N are the values
 * not shown beside them; totals and measures give none), the conditions of a path are joined by
 * and, and the paths by or, with the conditions common to paths taken out in front, e.g.
 * country == 'Denmark' and (category == 'Food' or category == 'Drink').
 */
public class PathExpressionMapper {

    private static final int[][] BUCKET_STEPS = {{Calendar.SECOND, 1}, {Calendar.MINUTE, 1}, {Calendar.HOUR_OF_DAY, 1},
            {Calendar.DAY_OF_MONTH, 1}, {Calendar.MONTH, 1}, {Calendar.MONTH, 3}, {Calendar.YEAR, 1}};

    private final DimensionDataSet dataSet;
    private final ExpressionEvaluator evaluator;

    public PathExpressionMapper(DimensionDataSet dataSet) {
        this.dataSet = dataSet;
        this.evaluator = dataSet instanceof WorkingDataSet
                ? ((WorkingDataSet) dataSet).getExpressionEvaluator() : new ExpressionEvaluator();
    }

    /**
     * @param isRow true for paths of the row axis, false for the column axis
     * @param paths node paths ("/Denmark/Food"); a path no node has selects nothing
     * @return the union of the paths' expressions; null when it puts no condition (a path of the
     * root or of totals only) or no path has a node
     */
    public Expression getUnionOfPathExpressions(boolean isRow, List<String> paths) {
        PathTree root = new PathTree();
        boolean found = false;
        for (String path : paths) {
            TreeNode node = dataSet.getNodeByPath(isRow ? AxisName.ROWS : AxisName.COLUMNS, path);
            if (node == null) {
                continue;
            }
            List<TreeNode> nodes = new ArrayList<TreeNode>();
            for (TreeNode n = node; n != null && !n.isRoot(); n = n.getParent()) {
                nodes.add(0, n);
            }
            PathTree tree = root;
            for (TreeNode n : nodes) {
                PathTree child = tree.children.get(n);
                if (child == null) {
                    child = new PathTree();
                    tree.children.put(n, child);
                }
                tree = child;
            }
            tree.selected = true;
            found = true;
        }
        return found ? toExpression(root) : null;
    }

    /**
     * @return the union below the tree node, null for no condition
     */
    private Expression toExpression(PathTree tree) {
        if (tree.selected) {
            return null;
        }
        List<Expression> terms = new ArrayList<Expression>();
        for (Map.Entry<TreeNode, PathTree> entry : tree.children.entrySet()) {
            Expression term = join("and", getNodeCondition(entry.getKey()), toExpression(entry.getValue()));
            if (term == null) {
                return null;
            }
            terms.add(term);
        }
        return join("or", terms.toArray(new Expression[terms.size()]));
    }

    /**
     * @return the operands joined by the logical operator (nested ones of the same name taken in),
     * the operand itself when only one is not null, null when none is
     */
    private Expression join(String name, Expression... operands) {
        List<Expression> list = new ArrayList<Expression>();
        for (Expression e : operands) {
            if (e instanceof LogicalOperator && name.equals(((Operator) e).getName()) && !((Operator) e).isNot()) {
                list.addAll(((Operator) e).getOperands());
            } else if (e != null) {
                list.add(e);
            }
        }
        if (list.size() < 2) {
            return list.isEmpty() ? null : list.get(0);
        }
        return evaluator.getOperator(name, list.toArray(new Expression[list.size()]));
    }

    /**
     * @return the condition the node's member puts on its level's field, null for none
     */
    private Expression getNodeCondition(TreeNode node) {
        DimensionMember member = node.getMember();
        if (member.isAll() || member.isMeasure() || member.getDimension() == null) {
            return null;
        }
        Expression field = evaluator.getQuotedVariable(member.getDimension().getName());
        if (member.getDimensionMemberType() == DimensionMember.DimensionMemberType.OTHER) {
            ExpressionList shown = new ExpressionList();
            for (TreeNode sibling : node.getParent().getChildren()) {
                if (sibling.getMember().getDimensionMemberType() != DimensionMember.DimensionMemberType.OTHER
                        && !sibling.getMember().isAll() && !sibling.getMember().isMeasure()) {
                    shown.addMember(evaluator.getLiteral(sibling.getMember().getValue()));
                }
            }
            Operator notShown = evaluator.getOperator("in", field, shown);
            notShown.setNot(true);
            return notShown;
        }
        Object value = member.getValue();
        Categorizer categorizer = member.getCategorizer();
        if (value instanceof Date && categorizer != null && categorizer.isDateTimeBucketCategorizer()) {
            return evaluator.getOperator("in", field, new Range(evaluator.getLiteral(value),
                    evaluator.getLiteral(getBucketEnd((Date) value, categorizer))));
        }
        return evaluator.getOperator("equals", field, evaluator.getLiteral(value));
    }

    /**
     * @return the last instant of the categorizer's bucket starting at start, of start's class
     */
    private static Date getBucketEnd(Date start, Categorizer categorizer) {
        Calendar calendar = Calendar.getInstance();
        for (int[] step : BUCKET_STEPS) {
            calendar.setTime(start);
            calendar.add(step[0], step[1]);
            if (!start.equals(categorizer.categorize(copy(start, calendar.getTimeInMillis())))) {
                break;
            }
        }
        return copy(start, calendar.getTimeInMillis() - 1);
    }

    private static Date copy(Date like, long millis) {
        if (like instanceof java.sql.Timestamp) {
            return new java.sql.Timestamp(millis);
        }
        if (like instanceof java.sql.Time) {
            return new java.sql.Time(millis);
        }
        if (like instanceof java.sql.Date) {
            return new java.sql.Date(millis);
        }
        return new Date(millis);
    }

    /**
     * The paths given, as a tree of their nodes; selected where a path ends.
     */
    private static class PathTree {
        private final Map<TreeNode, PathTree> children = new LinkedHashMap<TreeNode, PathTree>();
        private boolean selected;
    }
}
