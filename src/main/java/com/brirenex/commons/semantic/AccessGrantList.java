/*
 * Identified object whose access grants are held in a raw list that can be read and replaced.
 */
package com.brirenex.commons.semantic;

import java.util.List;

public interface AccessGrantList extends IdentifiedObject {
    List getAccessGrants();
    void setAccessGrants(List accessGrants);
}
