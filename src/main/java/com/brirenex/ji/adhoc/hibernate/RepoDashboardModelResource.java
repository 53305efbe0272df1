/*
 * Persistent repository form of a dashboard model. Nested resource references are stored as a list
 * of RepoResource, while foundations and nested-resource descriptors are stored as JSON strings
 * through one shared Jackson ObjectMapper. copyFrom converts a client DashboardModelResource into
 * these fields, resolving each reference and turning the default foundation id into a list index.
 * copyTo reverses this: it rebuilds the descriptors from JSON and reattaches the client references
 * by position. The reference list and the JSON descriptor list are matched only by index, so their
 * order must stay identical.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.ji.dashboard.DashboardFoundation;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RepoDashboardModelResource extends RepoResource {

    private static final ObjectMapper mapper = new ObjectMapper();
    private List<RepoResource> resources; //Should match nested resource entries from resourcesString or empty/null if none
    private String foundationsString;
    private String resourcesString;
    /**
     * copyFrom resets this to -1 before searching and throws if no match is found, so every value
     * it stores is a valid position in the foundations serialized with it.
     */
    private int defaultFoundation;//index, not Id

    public List<RepoResource> getResources() {
        return resources;
    }

    public void setResources(List<RepoResource> resources) {
        this.resources = resources;
    }

    public String getFoundationsString() {
        return foundationsString;
    }

    public void setFoundationsString(String foundationsJson) {
        this.foundationsString = foundationsJson;
    }

    public String getResourcesString() {
        return resourcesString;
    }

    public void setResourcesString(String resourcesJson) {
        this.resourcesString = resourcesJson;
    }

    public int getDefaultFoundation() {
        return defaultFoundation;
    }

    public void setDefaultFoundation(int defaultFoundation) {
        this.defaultFoundation = defaultFoundation;
    }

    @Override
    protected Class getClientItf() {
        return DashboardModelResource.class;
    }

    @Override
    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);
        DashboardModelResource dash = (DashboardModelResource) clientRes;
        try {
            if (resources != null) {
                // resourcesString is parsed only when resources is non-null. Element i of the
                // parsed list receives the client reference built from resources.get(i). If the
                // JSON holds more entries than resources, get(i) throws IndexOutOfBoundsException.
                List<DashboardNestedResource> dtoResourcesList = mapper.readValue(resourcesString, ResourcesDataContainer.class).getResources();
                for (int i=0; i<dtoResourcesList.size(); i++) {
                    dtoResourcesList.get(i).setResource(getClientReference(resources.get(i), resourceFactory));
                }
                dash.setResources(dtoResourcesList);
            }

            dash.setFoundations(mapper.readValue(foundationsString, FoundationsContainer.class).getFoundations());
            // The stored index is mapped back to an id. For example, defaultFoundation 1 with
            // foundations [A, B] sets B's id as the default. An index outside the list throws
            // IndexOutOfBoundsException.
            dash.setDefaultFoundation(dash.getFoundations().get(defaultFoundation).getId());
        } catch (IOException e) {
            // Jackson read failures become an unchecked RuntimeException whose text is the prefix
            // plus the original message.
            throw new RuntimeException("Deserialization problem:" + e.getMessage());
        }
    }

    @Override
    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);
        DashboardModelResource dash = (DashboardModelResource) clientRes;
        try {
            // An empty client list is stored as null. copyTo then skips the descriptor block and
            // leaves the client's resources unset, so an empty list does not survive a round trip
            // as empty.
            if (dash.getResources() == null || dash.getResources().isEmpty()) {
                resources = null;
            } else {
                resources = new ArrayList<>(dash.getResources().size());
                for (DashboardNestedResource rr : dash.getResources()) {
                    resources.add(getReference(rr.getResource(), RepoResource.class, referenceResolver));
                }
            }

            List<DashboardFoundation> foundations = dash.getFoundations();

            defaultFoundation = -1;
            // Linear search for the first foundation whose id equals the client's default id; the
            // loop ends once defaultFoundation turns non-negative. For example, ids [x, y, y] with
            // default y give index 1.
            for (int i=0; i<foundations.size() && defaultFoundation<0; i++) {
                if (foundations.get(i).getId().equals(dash.getDefaultFoundation())) {
                    defaultFoundation = i;
                }
            }
            if (defaultFoundation < 0)
                throw new IllegalArgumentException("Unknown foundation:" + dash.getDefaultFoundation() + ". Cannot set as default.");

            // Each list is wrapped in a container so Jackson writes it under a named property
            // taken from the getter. copyTo reads it back through the same container class.
            foundationsString = mapper.writeValueAsString(new FoundationsContainer().setFoundations(foundations));
            // This is written even when the client list is null or empty, in which case the
            // container holds that null or empty list.
            resourcesString = mapper.writeValueAsString(new ResourcesDataContainer().setResources(dash.getResources()));
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Serialization problem:" + e.getMessage());
        }
    }

    /**
     * Jackson wrapper giving the foundations list a named property. The setter returns this so
     * copyFrom can build and serialize it in one expression.
     */
    private static class FoundationsContainer {
        private List<DashboardFoundation> foundations;

        public List<DashboardFoundation> getFoundations() {
            return foundations;
        }

        public FoundationsContainer setFoundations(List<DashboardFoundation> foundations) {
            this.foundations = foundations;
            return this;
        }
    }

    /**
     * Same wrapper shape for the nested-resource descriptors, used for both reading and writing
     * resourcesString.
     */
    private static class ResourcesDataContainer {
        private List<DashboardNestedResource> resources;

        public List<DashboardNestedResource> getResources() {
            return resources;
        }

        public ResourcesDataContainer setResources(List<DashboardNestedResource> resources) {
            this.resources = resources;
            return this;
        }
    }
}
