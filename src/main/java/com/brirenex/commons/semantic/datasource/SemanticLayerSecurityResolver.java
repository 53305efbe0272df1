/*
 * Contract for applying a security definition to presentation objects: it holds the definition,
 * exposes the access grant lists relevant to it by name, and filters either a list, a single
 * object or a map of search results.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.SecurityDefinition;

import java.util.List;
import java.util.Map;

public interface SemanticLayerSecurityResolver {

    void setSecurityDefinition(SecurityDefinition secureFile);

    Map<String, ResourceAccessGrantList> getRelevantResourceAccessGrantLists();

    SecurityDefinition getSecurityDefinition();

    List filterPresentationObjectsBySecurity(List locatorCollection);

    PresentationObject filterPresentationObjectBySecurity(PresentationObject pres);

    @SuppressWarnings("unchecked")
    Map filterPresentationObjectsBySecurity(Map searchResults);
}
