/*
 * Adds access grant checks to the inherited Mondrian connection validation. It flags each local
 * grant whose file resource has no data and a version of -1.
 */
package com.brirenex.ji.remote.resources.validation;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.validation.MondrianConnectionResourceValidator;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnection;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SecureMondrianConnectionResourceValidator extends MondrianConnectionResourceValidator<SecureMondrianConnection> {

    @Override
    protected void internalValidate(SecureMondrianConnection resource, List<Exception> errors, Map<String, String[]> additionalParameters) {
        super.internalValidate(resource, errors, additionalParameters);
        List<ResourceReference> grants = resource.getAccessGrants();

        // A null or empty grant list passes without errors; non-local grants are never inspected.
        if (null != grants && !grants.isEmpty()) {
            for (int i = 0; i < grants.size(); i++) {
                ResourceReference currentGrant = grants.get(i);
                // Both conditions must hold, so a local grant with null data but any other version
                // number is accepted.
                if (currentGrant.isLocal() && ((FileResource) currentGrant.getLocalResource()).getData() == null
                        && -1 == currentGrant.getLocalResource().getVersion()) {
                    // The index in the parameter path is zero-based, so the third grant reports
                    // accessGrantSchemas.accessGrantSchema[2].
                    errors.add(new MandatoryParameterNotFoundException("accessGrantSchemas.accessGrantSchema[" + i + "]"));
                }
            }
        }
    }

}
