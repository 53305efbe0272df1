/*
 * Converts dashboards between the server model and client resources. Going to the server, it
 * requires non-empty resources and foundations and converts each nested resource reference. A
 * reference that fails conversion with IllegalParameterValueException is looked up in the
 * repository by URI and then by name, and turned into a local copy. processResource makes
 * temporary resources and local ad hoc views local, and prepareToCopy appends the copies after
 * renaming any names that clash. Foundations are copied field by field in both directions.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.resources.ClientDashboard;
import com.brirenex.jasperserver.dto.resources.ClientDashboardFoundation;
import com.brirenex.jasperserver.dto.resources.ClientDashboardResource;
import com.brirenex.jasperserver.dto.resources.ClientReferenceable;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterImpl;
import com.brirenex.jasperserver.remote.resources.converters.ResourceReferenceConverterProvider;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.dashboard.DashboardFoundation;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;
import com.brirenex.ji.remote.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DashboardResourceConverter extends ResourceConverterImpl<DashboardModelResource, ClientDashboard> {

    @Resource(name = "resourceReferenceConverterProvider")
    protected ResourceReferenceConverterProvider converterProvider;
    /**
     * Used to find resources by URI or name when reference conversion fails, and to reload
     * temporary and ad hoc view resources.
     */
    @Resource(name = "concreteRepository")
    protected RepositoryService repositoryService;

    @Override
    protected DashboardModelResource resourceSpecificFieldsToServer(ClientDashboard clientObject, DashboardModelResource resultToUpdate,
                                                                    List<Exception> exceptions, ToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // The default foundation is written before validation, so resultToUpdate is already
        // changed if one of the exceptions below is thrown.
        resultToUpdate.setDefaultFoundation(clientObject.getDefaultFoundation());

        if (clientObject.getResources() == null || clientObject.getResources().isEmpty()) {
            throw new MandatoryParameterNotFoundException("resources");
        }

        if (clientObject.getFoundations() == null || clientObject.getFoundations().isEmpty()) {
            throw new MandatoryParameterNotFoundException("foundations");
        }
        // Directly converted resources and copied ones are kept apart so that the copies can be
        // renamed against the names that are already present before they are appended.
        List<DashboardNestedResource> serverResources = new ArrayList<DashboardNestedResource>(clientObject.getResources().size());
        List<DashboardNestedResource> copyRequiredResources = new ArrayList<DashboardNestedResource>();
        for (ClientDashboardResource clientResource : clientObject.getResources()) {
            boolean toCopy = false;
            DashboardNestedResource serverResource = new DashboardNestedResource();
            ResourceReference serverReference;
            try {
                // The generic ClientReferenceable converter resolves each nested reference; only
                // IllegalParameterValueException triggers the repository fallback, and other
                // exceptions propagate.
                serverReference = converterProvider.getConverterForType(ClientReferenceable.class).toServer(
                        clientResource.getResource(), options
                );
            } catch (IllegalParameterValueException e) {
                com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = repositoryService.getResource(null, clientResource.getResource().getUri());
                if (resource == null) { // it might be resource name rather than full uri, let's try that
                    // The client resource name is tried as a repository path when the URI lookup
                    // finds nothing.
                    resource = repositoryService.getResource(null, clientResource.getName());
                }
                if (resource == null) {
                    // The original conversion error is rethrown when neither lookup finds a
                    // resource.
                    throw e;
                }
                // The found resource is prepared for saving as a local resource and wrapped in a
                // new reference, marking it as a copy.
                ResourceUtil.prepareResourceToSaveAsLocal(repositoryService, resource);
                serverReference = new ResourceReference(resource);
                toCopy = true;
            }
            // The client name becomes the server id, and resourceSpecificFieldsToClient maps it
            // back.
            serverResource.setResource(processResource(serverReference, clientObject));
            serverResource.setId(clientResource.getName());
            serverResource.setType(clientResource.getType());
            if (toCopy) {
                copyRequiredResources.add(serverResource);
            } else {
                serverResources.add(serverResource);
            }
        }
        // After this call the list holds the direct resources first and then the copies, in client
        // order.
        prepareToCopy(serverResources, copyRequiredResources);
        resultToUpdate.setResources(serverResources);

        // Foundations are copied as they are, with no check that ids are unique or that they match
        // the default foundation.
        List<DashboardFoundation> serverFoundations = new ArrayList<DashboardFoundation>(clientObject.getFoundations().size());
        for (ClientDashboardFoundation clientFoundation : clientObject.getFoundations()) {
            DashboardFoundation serverFoundation = new DashboardFoundation();
            serverFoundation.setComponents(clientFoundation.getComponents());
            serverFoundation.setDescription(clientFoundation.getDescription());
            serverFoundation.setId(clientFoundation.getId());
            serverFoundation.setLayout(clientFoundation.getLayout());
            serverFoundation.setWiring(clientFoundation.getWiring());
            serverFoundations.add(serverFoundation);
        }
        resultToUpdate.setFoundations(serverFoundations);

        return resultToUpdate;
    }

    /**
     * Only local direct resources reserve names; each copy whose name is taken is renamed, and
     * every accepted name is added, so later copies avoid it too. Example: with {chart} reserved,
     * two copies named chart become chart_1 and then chart_2.
     */
    private void prepareToCopy(List<DashboardNestedResource> serverResources, List<DashboardNestedResource> copyRequiredResources) {
        Set<String> names = new HashSet<String>();
        for (DashboardNestedResource resource : serverResources) {
            if(resource.getResource().isLocal()) {
                names.add(resource.getResource().getLocalResource().getName());
            }
        }
        for (DashboardNestedResource resource : copyRequiredResources) {
            String name = resource.getResource().getLocalResource().getName();
            if (names.contains(name)) {
                String newName = createName(names, name, 1);
                resource.getResource().getLocalResource().setName(newName);
                names.add(newName);
            } else {
                names.add(name);
            }
            serverResources.add(resource);
        }
    }

    /**
     * Builds base_index and retries with index + 1 while the name is taken, always from the
     * original base. Example: chart gives chart_1 and, if that is taken, chart_2; chart_3 matches
     * the pattern, so its numeric suffix is replaced, giving chart_1.
     */
    private String createName(Set<String> names, String base, int index) {
        String name;
        // Matches names that end in an underscore followed by digits.
        Pattern pattern = Pattern.compile(".*_\\d+$");
        if (pattern.matcher(base).matches()) {
            int sep = base.lastIndexOf('_') + 1;
            name = base.substring(0, sep) + index;
        } else {
            name = base + '_' + index;
        }
        if (names.contains(name)) {
            name = createName(names, base, index + 1);
        }
        return name;
    }

    /**
     * Resources under /temp/ and local ad hoc views are reloaded from the repository by target
     * URI, prepared as local, and set back on the same reference; all other references are
     * returned unchanged.
     */
    private ResourceReference processResource(ResourceReference serverReference, ClientDashboard clientObject) {
        if (serverReference.getTargetURI().startsWith("/temp/") || (serverReference.isLocal() && serverReference.getLocalResource() instanceof AdhocDataView)) {
            com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = repositoryService.getResource(null, serverReference.getTargetURI());
            ResourceUtil.prepareResourceToSaveAsLocal(repositoryService, resource);
            if (resource instanceof AdhocDataView && ((AdhocDataView) resource).getReports() != null) {
                // Points at the copy that is stored beside the dashboard, for example
                // /dash/d_files/v for dashboard /dash/d and view v.
                String uriString = clientObject.getUri() + "_files/" + resource.getName();
                for (ResourceReference report : ((AdhocDataView) resource).getReports()) {
                    if (report.isLocal()) {
                        ResourceReference dataSource = ((ReportUnit) report.getLocalResource()).getDataSource();
                        // Only non-local data source references that point at this view's own URI
                        // are redirected, so report units that use other data sources keep them.
                        if (!dataSource.isLocal() && dataSource.getReferenceURI().equals(resource.getURIString())) {
                            dataSource.setReference(uriString);
                        }
                    }
                }
            }
            serverReference.setLocalResource(resource);
        }
        return serverReference;
    }

    @Override
    protected ClientDashboard resourceSpecificFieldsToClient(ClientDashboard client, DashboardModelResource serverObject,
                                                             ToClientConversionOptions options) {
        client.setDefaultFoundation(serverObject.getDefaultFoundation());
        // Assumes the server object has non-null resource and foundation lists, which the
        // to-server path requires.
        List<ClientDashboardResource> clientResources = new ArrayList<ClientDashboardResource>(serverObject.getResources().size());
        for (DashboardNestedResource serverResource : serverObject.getResources()) {
            ClientDashboardResource clientResource = new ClientDashboardResource();
            clientResource.setResource(converterProvider.getConverterForType(
                    ClientReferenceable.class
            ).toClient(serverResource.getResource(), options));
            clientResource.setName(serverResource.getId());
            clientResource.setType(serverResource.getType());
            clientResources.add(clientResource);
        }
        client.setResources(clientResources);

        List<ClientDashboardFoundation> clientFoundations = new ArrayList<ClientDashboardFoundation>(serverObject.getFoundations().size());
        for (DashboardFoundation serverFoundation : serverObject.getFoundations()) {
            ClientDashboardFoundation clientFoundation = new ClientDashboardFoundation();
            clientFoundation.setComponents(serverFoundation.getComponents());
            clientFoundation.setDescription(serverFoundation.getDescription());
            clientFoundation.setId(serverFoundation.getId());
            clientFoundation.setLayout(serverFoundation.getLayout());
            clientFoundation.setWiring(serverFoundation.getWiring());
            clientFoundations.add(clientFoundation);
        }
        client.setFoundations(clientFoundations);

        return client;
    }

}
