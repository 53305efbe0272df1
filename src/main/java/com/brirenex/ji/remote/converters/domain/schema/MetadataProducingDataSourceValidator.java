/*
 * Checks that a client data source can be connected to and can produce metadata, by asking the
 * contexts manager to create a context for it and then to read that context's metadata. Failures
 * are not thrown but turned into exceptions added to the returned list, so an empty list means
 * both calls went through. Known failure types map to unsupported-type, access-denied or not-found
 * exceptions built from the data source. Any other failure becomes a generic connection-failed
 * error descriptor.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.validate.UnsupportedDataSourceTypeException;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientReference;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableDataSource;
import com.brirenex.jasperserver.dto.resources.ClientResourceLookup;
import com.brirenex.jasperserver.remote.connection.ContextsManager;
import com.brirenex.jasperserver.remote.connection.UnsupportedDataSourceException;
import com.brirenex.jasperserver.remote.exception.DataSourceAccessDeniedException;
import com.brirenex.jasperserver.remote.exception.DataSourceNotFoundException;
import com.brirenex.jasperserver.remote.exception.NotAcceptableException;
import com.brirenex.jasperserver.remote.exception.ReferencedResourceAccessDeniedException;
import com.brirenex.jasperserver.remote.exception.ReferencedResourceNotFoundException;
import com.brirenex.jasperserver.remote.exception.UnsupportedOperationErrorDescriptorException;
import com.brirenex.jasperserver.remote.validation.ClientValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class MetadataProducingDataSourceValidator implements ClientValidator<ClientReferenceableDataSource> {

    /**
     * Supplies both context creation and the metadata lookup; it is injected by the container, so
     * the validator works only as a managed bean.
     */
    @Resource
    private ContextsManager contextsManager;

    @Override
    public List<Exception> validate(ClientReferenceableDataSource dataSource) {
        List<Exception> exceptions = new ArrayList<Exception>();
        UUID connectionId;
        // A reference is wrapped in a lookup by its URI before a context is built from it; any
        // other data source is passed as it stands.
        Object context = dataSource instanceof ClientReference ? new ClientResourceLookup().setUri(dataSource.getUri()) : dataSource ;
        try {
            connectionId = contextsManager.createContext(context);
            // The returned metadata is not used; the call is made so that a failure to produce
            // metadata ends up in one of the handlers below.
            contextsManager.getContextMetadata(connectionId, null);
        } catch (UnsupportedOperationErrorDescriptorException e) {
            // This handler and the next two all produce the same unsupported-type error, so
            // callers cannot tell these three causes apart.
            exceptions.add(new UnsupportedDataSourceTypeException(dataSource));
        } catch (NotAcceptableException e) {
            exceptions.add(new UnsupportedDataSourceTypeException(dataSource));
        } catch (UnsupportedDataSourceException e) {
            exceptions.add(new UnsupportedDataSourceTypeException(dataSource));
        } catch (ReferencedResourceAccessDeniedException e) {
            exceptions.add(new DataSourceAccessDeniedException(dataSource));
        } catch (ReferencedResourceNotFoundException e) {
            exceptions.add(new DataSourceNotFoundException(dataSource));
        } catch (Exception e) {
            // This catch-all comes last so the specific handlers above take precedence; the caught
            // exception is not kept in the descriptor.
            exceptions.add(new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("domain.data.source.invalid")
                    .setMessage("Datasource connection failed.")));
        }

        return exceptions;
    }
}
