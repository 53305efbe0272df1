/*
 * Visits every node of an expression tree depth first, calling one overridable hook per node kind.
 * All operator hooks go through operator, which walks the operands in order between leftParen and
 * rightParen; lists and ranges walk their members. Null nodes are skipped.
 */
package com.brirenex.commons.dataset.expr;

/**
 * Visits a tree depth first, with one callback per node kind. Operator kinds go through
 * operator(), which walks the operands between leftParen and rightParen; lists and ranges walk
 * their members. getLevel is the depth of the node being visited (1 for the root).
 */
public class ExpressionWalker implements Cloneable {
    /**
     * Depth of the node being visited: 1 for the root, 0 outside a walk; walk raises it on entry
     * and lowers it on exit.
     */
    private int level;

    public int getLevel() {
        return level;
    }

    public void walk(Expression expr) {
        if (expr == null) return;
        level++;
        try {
            // The first matching test wins, so this order decides which hook a node reaches; a
            // node of none of these kinds gets no callback.
            if (expr instanceof Literal) literal((Literal) expr);
            else if (expr instanceof SubstitutionVariable) substitution((SubstitutionVariable) expr);
            else if (expr instanceof Variable) variable((Variable) expr);
            else if (expr instanceof ExpressionList) list((ExpressionList) expr);
            else if (expr instanceof Range) range((Range) expr);
            else if (expr instanceof In) in((In) expr);
            else if (expr instanceof ComparisonOperator) comparison((ComparisonOperator) expr);
            else if (expr instanceof LogicalOperator) logical((LogicalOperator) expr);
            else if (expr instanceof ArithmeticOperator) arithmetic((ArithmeticOperator) expr);
            else if (expr instanceof Operator) function((Operator) expr);
        } finally {
            // Lowered in finally, so the depth is restored even when a hook throws and later walks
            // with this walker start from the right level.
            level--;
        }
    }

    protected void init() {
    }

    protected void done() {
    }

    protected void literal(Literal expr) {
    }

    protected void variable(Variable expr) {
    }

    protected void substitution(SubstitutionVariable var) {
    }

    protected void list(ExpressionList expr) {
        for (Expression e : expr.getMembers()) walk(e);
    }

    protected void range(Range expr) {
        walk(expr.getStart());
        walk(expr.getEnd());
    }

    protected void in(In expr) {
        operator(expr);
    }

    protected void comparison(ComparisonOperator expr) {
        operator(expr);
    }

    protected void logical(LogicalOperator expr) {
        operator(expr);
    }

    protected void arithmetic(ArithmeticOperator expr) {
        operator(expr);
    }

    protected void function(Operator expr) {
        operator(expr);
    }

    /**
     * Override to act on every operator kind at once; calling super keeps the descent into the
     * operands, as checkFunctionsAndArguments does.
     */
    protected void operator(Operator expr) {
        leftParen(expr);
        for (Expression e : expr.getOperands()) walk(e);
        rightParen(expr);
    }

    protected void leftParen(Operator expr) {
    }

    protected void rightParen(Operator expr) {
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
