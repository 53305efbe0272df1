/*
 * Holds an ordered list of member expressions, the form written on the right of an in test.
 * Members may be null, and value, type, cloning and printing each handle a null member rather than
 * failing. The member type is read from the members, so it can change as members are added.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of expressions, written (a, b, c); the right side of in.
 */
public class ExpressionList extends Expression {
    private List<Expression> members = new ArrayList<Expression>();

    public List<Expression> getMembers() {
        // Returns the live list, so changes made through it change this expression.
        return members;
    }

    public void setMembers(List<Expression> members) {
        this.members = new ArrayList<Expression>(members);
    }

    /**
     * The members in the set's iteration order.
     */
    public void setMembers(java.util.Set<Expression> members) {
        this.members = new ArrayList<Expression>(members);
    }

    public void addMember(Expression e) {
        members.add(e);
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.LIST;
    }

    /**
     * The member values.
     */
    public Object getValue() {
        List<Object> values = new ArrayList<Object>();
        // One value per member, in the same order; a null member yields a null entry.
        for (Expression e : members) values.add(e == null ? null : e.getValue());
        return values;
    }

    public ObjectType getMemberType() {
        return getObjectType();
    }

    /**
     * The type of the first typed member.
     */
    public ObjectType getObjectType() {
        for (Expression e : members) {
            ObjectType t = e == null ? null : e.getObjectType();
            // Members typed NULL are skipped, so the type comes from the first member with a real
            // type; an empty list, or one with no typed member, gives ANY.
            if (t != null && !ObjectType.NULL.equals(t)) return t;
        }
        return ObjectType.ANY;
    }

    @Override
    public Object clone() {
        ExpressionList l = (ExpressionList) super.clone();
        // The copy gets a new list holding a clone of each member instead of sharing this list.
        l.members = new ArrayList<Expression>();
        for (Expression e : members) l.members.add(e == null ? null : (Expression) e.clone());
        return l;
    }

    protected void toString(StringBuilder sb) {
        sb.append('(');
        for (int i = 0; i < members.size(); i++) {
            if (i > 0) sb.append(", ");
            // A null member prints as the word null, so (a, null) keeps its shape.
            if (members.get(i) == null) sb.append("null"); else members.get(i).toString(sb);
        }
        sb.append(')');
    }
}
