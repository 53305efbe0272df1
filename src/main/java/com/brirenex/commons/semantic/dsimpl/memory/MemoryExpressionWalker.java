/*
 * Turns an expression tree into one DataColumn by walking it with the inherited ExpressionWalker
 * traversal. Literals become constant columns, and variables become columns looked up by name in
 * the memory data set; the other handlers only delegate to the base walker. Columns are collected
 * in a stack of per-level lists tracked against the walker's current level.
 */
package com.brirenex.commons.semantic.dsimpl.memory;

import com.brirenex.commons.datarator.ConstantColumn;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.dataset.expr.ArithmeticOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Create a DataColumn that corresponds to an expression.
 */
class MemoryExpressionWalker extends ExpressionWalker {
    private final MemoryDataSet memoryDataSet;
    /**
     * Entry n holds the columns added while the walker was at level n+1, so a node at level n
     * finds its children at entry n.
     */
    private Stack<List<DataColumn>> colStack = new Stack<List<DataColumn>>();

    public MemoryExpressionWalker(MemoryDataSet memoryDataSet) {
        this.memoryDataSet = memoryDataSet;
    }


    /**
     * Given an expression tree, walk it and return the resulting data column.
     */
    public DataColumn getExpressionColumn(Expression fieldExpr) {
        // After the walk, entry 0 must hold exactly one column, the root's; these asserts run only
        // with assertions enabled.
        walk(fieldExpr);
        assert(getLevel()==0);
        assert(colStack.size()==1);
        List<DataColumn> top = getChildNodes();
        assert(top.size() == 1);
        return top.get(0);
    }

    /**
     * Pops lists left by deeper, finished subtrees, pushes empty lists until the stack is as deep
     * as the current level, then adds to the top. At level 3 with one list on the stack, two empty
     * lists are pushed and the column goes into entry 2.
     */
    private void add(DataColumn col) {
        while(colStack.size() > getLevel()) colStack.pop();
        while(colStack.size() < getLevel()) colStack.push(new ArrayList<DataColumn>());
        colStack.peek().add(col);
    }

    private List<DataColumn> getChildNodes() {
        // Returns the columns added one level deeper, or an empty list when nothing was added
        // there.
        if (colStack.size() <= getLevel()) return Collections.emptyList();
        return colStack.get(getLevel());
    }

    @Override
    public void walk(Expression expr) {
        super.walk(expr);
    }

    @Override
    protected void arithmetic(ArithmeticOperator expr) {
        super.arithmetic(expr);
    }

    @Override
    protected void comparison(ComparisonOperator expr) {
        super.comparison(expr);
    }

    @Override
    protected void function(Operator expr) {
        super.function(expr);
    }

    @Override
    protected void in(In expr) {
        super.in(expr);
    }

    @Override
    protected void list(ExpressionList expr) {
        super.list(expr);
    }

    protected void literal(Literal expr) {
        // The literal's value becomes a ConstantColumn.
        add(new ConstantColumn(expr.getValue()));
    }

    @Override
    protected void logical(LogicalOperator expr) {
        super.logical(expr);
    }

    @Override
    protected void operator(Operator expr) {
        super.operator(expr);
    }

    @Override
    protected void range(Range expr) {
        super.range(expr);
    }

    @Override
    protected void substitution(SubstitutionVariable var) {
        super.substitution(var);
    }

    protected void variable(Variable expr) {
        // MemoryDataSet.getColumn returns null until its working data set is built, so it must be
        // built before walking.
        add(memoryDataSet.getColumn(expr.getName()));
    }
}
