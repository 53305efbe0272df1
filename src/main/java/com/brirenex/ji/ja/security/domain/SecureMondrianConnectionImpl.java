/*
 * Client-side secured Mondrian connection that stores its access grants as a list of resource
 * references. Every add or set path funnels into addGrant(ResourceReference), which clears the
 * list first, so the list holds at most one entry unless replaced wholesale through
 * setAccessGrants. getAccessGrantResource reads that first entry, and accept extends visiting to
 * the grant references.
 */
package com.brirenex.ji.ja.security.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceVisitor;
import com.brirenex.jasperserver.api.metadata.olap.domain.client.MondrianConnectionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SecureMondrianConnectionImpl extends MondrianConnectionImpl implements SecureMondrianConnection {

    private List<ResourceReference> accessGrants = new ArrayList<>();

    public List getAccessGrants() {
		return accessGrants;
	}

    public void setAccessGrants(List accessGrants) {
		this.accessGrants = accessGrants;
	}

    /**
     * Clearing first makes this a replace: adding A and then B leaves only B, at index 0.
     */
    public void addGrant(ResourceReference accessGrant) {
        if (accessGrants.size() > 0) {
            accessGrants.clear();
        }
        accessGrants.add(accessGrant);
    }

    public void addGrantReference(String uriString) {
        addGrant(new ResourceReference(uriString));
    }

    public void addGrant(FileResource accessGrant) {
        addGrant(new ResourceReference(accessGrant));
    }

    public ResourceReference removeGrant(int index) {
        return accessGrants.remove(index);
    }

    @Override
    protected Class getImplementingItf() {
        return SecureMondrianConnection.class;
    }

    public void setAccessGrantResource(ResourceReference accessGrantResource) {
        addGrant(accessGrantResource);
    }

    public void setAccessGrantResource(FileResource accessGrantResource) {
        setAccessGrantResource(new ResourceReference(accessGrantResource));
    }

    public void setAccessGrantResourceReference(String uriString) {
        setAccessGrantResource(new ResourceReference(uriString));
    }

    /**
     * Returns null when the list is empty instead of throwing on get(0).
     */
    public ResourceReference getAccessGrantResource() {
        ResourceReference result = null;
        if(accessGrants.size() > 0) {
            result = accessGrants.get(0);
        }

        return result;
    }

    public void accept(ResourceVisitor theVisitor) {
        super.accept(theVisitor);

        // A null list, possible after setAccessGrants(null), is treated as empty and null entries
        // are skipped, so the visitor reaches only real references after the parent has visited
        // its own parts.
        Optional.ofNullable(accessGrants).orElseGet(ArrayList::new).stream()
                .filter(Objects::nonNull).forEach(o -> o.accept(theVisitor));
    }
}
