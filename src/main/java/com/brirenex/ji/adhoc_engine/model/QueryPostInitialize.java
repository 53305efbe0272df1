package com.brirenex.ji.adhoc_engine.model;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

import java.util.function.Consumer;

/**
 * Contract that allows object to be an object whose initialization needs to be delayed
 */
public interface QueryPostInitialize {
    /**
     * Will init state of an object
     */
    void init(ExpressionEvaluator expressionEvaluator) throws Exception;

    /**
     * Tries to init state of the object; if an exception occurs delivers it to exceptionHandler
     */
    default void tryInit(ExpressionEvaluator expressionEvaluator, Consumer<Exception> exceptionHandler) {
        // Failures go to exceptionHandler instead of being thrown. A null handler fails only when
        // init throws.
        try {
            init(expressionEvaluator);
        } catch (Exception e) {
            exceptionHandler.accept(e);
        }
    }
}
