package com.brirenex.ji.adhoc_engine.view.ast;

import com.brirenex.ji.adhoc_engine.view.Component;

/**
 * Visitor over a component tree; Component.accept calls it for each node.
 */
public interface ComponentVisitor {

    void visit(Component component);

}
