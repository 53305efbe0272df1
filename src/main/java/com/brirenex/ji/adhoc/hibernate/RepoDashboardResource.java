/*
 * Persistent repository form of an ad hoc dashboard, holding an optional persisted ad hoc state
 * and a list of references to other repository resources. copyFrom converts a client
 * DashboardResource into these fields, and copyTo converts them back. A null state or a null list
 * on either side is carried over as null rather than replaced by an empty value.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.ji.adhoc.DashboardResource;

import java.util.ArrayList;
import java.util.List;

public class RepoDashboardResource extends RepoResource {
    public static final String REPO_DASH_RESOURCE_INDEX = "repoDashResourceIndex";

    private RepoAdhocState adhocState;
    private List<RepoResource> resources;

    public RepoAdhocState getAdhocState() {
        return adhocState;
    }

    public void setAdhocState(RepoAdhocState adhocState) {
        this.adhocState = adhocState;
    }

    protected void copyTo(com.brirenex.jasperserver.api.metadata.common.domain.Resource clientRes,
                          ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);

        DashboardResource dash = (DashboardResource) clientRes;
        if (adhocState != null) {
            // The client state is produced by the persisted state's own copyToClient, so its
            // concrete type decides what the client receives.
            dash.setAdhocState(adhocState.copyToClient());
        }

        if (resources != null) {
            // A fresh list replaces whatever list the client resource held. References are then
            // appended in stored order.
            dash.setResources(new ArrayList<ResourceReference>());
            for (RepoResource resource: resources) {
                ResourceReference rr = getClientReference(resource, resourceFactory);
                dash.getResources().add(rr);
            }
        }
    }


    protected void copyFrom(final com.brirenex.jasperserver.api.metadata.common.domain.Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);

        DashboardResource dash = (DashboardResource) clientRes;

        if (dash.getAdhocState() == null) {
            setAdhocState(null);
        } else {
            // A non-null client state is always persisted as RepoDashboardState, whatever its
            // concrete class. That class's copyFromClient casts the state to DashboardState.
            RepoDashboardState repoState = new RepoDashboardState();
            repoState.copyFromClient(dash.getAdhocState());
            setAdhocState(repoState);
        }

        if (dash.getResources() == null) {
            setResources(null);
        } else {
            setResources(new ArrayList<RepoResource>());
            for (ResourceReference rr : dash.getResources()) {
                // Each client reference is resolved to a RepoResource through the resolver, and
                // order is kept so copyTo returns the references in the same sequence.
                RepoResource repo = getReference(rr, RepoResource.class, referenceResolver);
                getResources().add(repo);
            }
        }
    }

    protected Class getClientItf() {
        return DashboardResource.class;
    }

    public List<RepoResource> getResources() {
        return resources;
    }

    public void setResources(List<RepoResource> resources) {
        this.resources = resources;
    }
}
