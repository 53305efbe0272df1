package com.brirenex.ji.adhoc_engine.query.el;

/**
 * This class defines the range expression type for filter expressions: the values from start to
 * end, both included.
 */
@Deprecated
public class Range implements AppExpression {

    private Literal start;
    private Literal end;

    public Range() {
    }

    public Range(Literal start, Literal end) {
        this.start = start;
        this.end = end;
    }

    public Literal getStart() {
        return start;
    }

    public Literal getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "(" + start + " : " + end + ")";
    }
}
