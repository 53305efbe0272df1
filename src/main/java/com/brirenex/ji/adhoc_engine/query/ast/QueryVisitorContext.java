/*
 * Mutable holder for the dimension id generation strategy that query visitors read through
 * getContext.
 */
package com.brirenex.ji.adhoc_engine.query.ast;

import com.brirenex.ji.adhoc_engine.query.util.DimensionIdGenerationStrategy;

/**
 * Holds information required by Query Visitors
 */
public class QueryVisitorContext {

    private DimensionIdGenerationStrategy idGenerationStrategy;

    public DimensionIdGenerationStrategy getIdGenerationStrategy() {
        return idGenerationStrategy;
    }

    /**
     * Returns this so that creating and configuring a context can be chained in one expression.
     */
    public QueryVisitorContext setIdGenerationStrategy(DimensionIdGenerationStrategy idGenerationStrategy) {
        this.idGenerationStrategy = idGenerationStrategy;
        return this;
    }
}
