/*
 * Holds a Mondrian connection together with its access-grant references in a list. The URI,
 * FileResource and ResourceReference overloads of addGrant all funnel into
 * addGrant(ResourceReference), and so do the setAccessGrantResource variants. Because that method
 * clears the list first, one grant remains after any add. getAccessGrantResource reads the first
 * entry back, and setAccessGrants can replace the whole list, including with one of several
 * entries.
 */
package com.brirenex.ji.ja.security.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.olap.domain.client.MondrianConnectionImpl;

import java.util.ArrayList;
import java.util.List;

public class SecureMondrianConnectionImpl extends MondrianConnectionImpl implements SecureMondrianConnection {

    private List accessGrants = new ArrayList();

    public List getAccessGrants() {
        return accessGrants;
    }

    public void setAccessGrants(List grants) {
        accessGrants = grants;
    }

    public void addGrant(ResourceReference resourceReference) {
        // Clearing before adding makes each add a replacement: adding A then B leaves the list as
        // [B], not [A, B].
        if (accessGrants.size() > 0) {
            accessGrants.clear();
        }
        accessGrants.add(resourceReference);
    }


    public void addGrantReference(String referenceURI) {
        addGrant(new ResourceReference(referenceURI));
    }


    public void addGrant(FileResource resource) {
        addGrant(new ResourceReference(resource));
    }

    /**
     * The list holds raw objects, so the cast assumes only ResourceReference entries were stored;
     * an index outside 0..size-1 throws from List.remove.
     */
    public ResourceReference removeGrant(int index) {
        return (ResourceReference) accessGrants.remove(index);
    }

    protected Class getImplementingItf() {
        return SecureMondrianConnection.class;
    }

    /**
     * Delegates to addGrant, so setting a grant resource discards any earlier grants.
     */
    public void setAccessGrantResource(ResourceReference accessGrantResource) {
        addGrant(accessGrantResource);
    }

    public void setAccessGrantResource(FileResource accessGrantResource) {
        setAccessGrantResource(new ResourceReference(accessGrantResource));
    }

    public void setAccessGrantResourceReference(String referenceURI) {
        setAccessGrantResource(new ResourceReference(referenceURI));
    }

    /**
     * Returns null when the list is empty, otherwise the entry at index 0, even if setAccessGrants
     * installed several.
     */
    public ResourceReference getAccessGrantResource() {
        ResourceReference result = null;

        if (accessGrants.size() > 0)
            result = (ResourceReference) accessGrants.get(0);
        return result;
    }
}
