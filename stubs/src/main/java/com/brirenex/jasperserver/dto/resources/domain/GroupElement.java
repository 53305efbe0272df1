/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.GroupElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.List;

/**
 * Element holding child elements.
 *
 * @param <T> the concrete type, returned by the fluent setter
 * @param <E> the type of the children
 */
public interface GroupElement<T, E> {
    List<E> getElements();

    T setElements(List<? extends E> elements);
}
