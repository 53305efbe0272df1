/*
 * Converts secure Mondrian connections between the server domain object and the client DTO, adding
 * access-grant references to the fields the generic Mondrian converter handles. Each direction
 * first calls the superclass for the base fields and then rebuilds the grant list. Both directions
 * get their grant converter from resourceReferenceConverterProvider. Only the to-server direction
 * restricts grants to access grant schema files and reuses the existing grant with the same URI as
 * the object to update. Each direction replaces the whole grant list on the object it returns.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.resources.ClientFile;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableFile;
import com.brirenex.jasperserver.dto.resources.ClientSecureMondrianConnection;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.GenericMondrianConnectionResourceConverter;
import com.brirenex.jasperserver.remote.resources.converters.ResourceReferenceConverter;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnection;

import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SecureMondrianConnectionResourceConverter
        extends GenericMondrianConnectionResourceConverter<SecureMondrianConnection, ClientSecureMondrianConnection> {

    /**
     * The exceptions list is only passed to the superclass. Nothing here catches errors from the
     * grant conversion, so an exception thrown by converter.toServer leaves this method directly
     * and the grant list is not set.
     */
    @Override
    protected SecureMondrianConnection resourceSpecificFieldsToServer(ClientSecureMondrianConnection clientObject, SecureMondrianConnection resultToUpdate, List<Exception> exceptions, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // Base Mondrian connection fields are converted first, then the access grants.
        resultToUpdate = super.resourceSpecificFieldsToServer(clientObject, resultToUpdate, exceptions, options);
        // The grant list is rebuilt on every call, so a null or empty client list clears all
        // existing grants.
        List<ResourceReference> accessGrants = new LinkedList<ResourceReference>();
        // The converter is only built when there is at least one grant to convert.
        if (clientObject.getAccessGrants() != null && !clientObject.getAccessGrants().isEmpty()) {
            // Each grant must reference a file of type accessGrantSchema.
            ResourceReferenceConverter<ClientReferenceableFile> converter = resourceReferenceConverterProvider.getConverterForType(ClientReferenceableFile.class)
                    .addReferenceRestriction(new ResourceReferenceConverter.FileTypeRestriction(ClientFile.FileType.accessGrantSchema));
            // Grants are appended in client order, so the server list keeps the order the client
            // sent.
            for (ClientReferenceableFile accessGrant : clientObject.getAccessGrants()) {
                // The existing grant with the same URI, if any, is passed in as the object to
                // update.
                accessGrants.add(
                        converter.toServer(
                                accessGrant,
                                findReference(resultToUpdate.getAccessGrants(), accessGrant.getUri()),
                                options
                        )
                );
            }
        }
        // This replaces rather than merges. Existing grants whose URI is not in the client list
        // are dropped.
        resultToUpdate.setAccessGrants(accessGrants);
        return resultToUpdate;
    }

    @Override
    protected ClientSecureMondrianConnection resourceSpecificFieldsToClient(ClientSecureMondrianConnection client, SecureMondrianConnection serverObject, ToClientConversionOptions options) {
        client = super.resourceSpecificFieldsToClient(client, serverObject, options);
        // A null or empty server list yields null on the client, not an empty list.
        List<ClientReferenceableFile> accessGrants = null;
        // The converter is fetched even when there are no grants. No file-type restriction is
        // added, because the references come from the server object.
        ResourceReferenceConverter<ClientReferenceableFile> converter =
                resourceReferenceConverterProvider.getConverterForType(ClientReferenceableFile.class);

        if (serverObject.getAccessGrants() != null && !serverObject.getAccessGrants().isEmpty()) {
            accessGrants = new LinkedList<ClientReferenceableFile>();
            // The cast assumes every element of the server list is a ResourceReference.
            for (ResourceReference accessGrant : (List<ResourceReference>) serverObject.getAccessGrants()) {
                // The client list keeps the server order, one entry per server reference.
                accessGrants.add(converter.toClient(accessGrant, options));
            }
        }
        client.setAccessGrants(accessGrants);
        return client;
    }

}
