/*
 * Validates a client query resource group by running the common resource group checks and then
 * checking its query text for invalid profile attributes.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributesValidator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.domain.QueryResourceGroupElement;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class QueryResourceGroupValidationStrategy extends AbstractResourceGroupValidationStrategy<QueryResourceGroupElement> {

    @Resource
    private ProfileAttributesValidator profileAttributesValidator;

    @Override
    public List<Exception> validate(QueryResourceGroupElement value) {
        List<Exception> exceptions = super.validate(value);

        // Profile attribute errors are appended to the base results rather than replacing them,
        // with the descriptor supplying the query-specific error code and message.
        exceptions.addAll(profileAttributesValidator.validate(value.getQuery(), new ErrorDescriptor().setErrorCode("domain.schema.resources.query.profile.attribute.exception").setMessage("Query contains invalid profile attribute")));

        return exceptions;
    }
}
