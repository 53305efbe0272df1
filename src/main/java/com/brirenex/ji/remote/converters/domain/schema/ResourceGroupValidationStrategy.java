/*
 * Validates a resource group element by running the inherited checks first. When the group has a
 * source name, that name also goes to the profile-attribute validator. Any errors that validator
 * returns are appended, each reported against a ResourceGroupProfileAttributeErrorDescriptor.
 * Every problem comes back in one list; none is thrown.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributesValidator;
import com.brirenex.jasperserver.dto.resources.domain.ResourceGroupElement;
import com.brirenex.jasperserver.remote.exception.ResourceGroupProfileAttributeErrorDescriptor;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ResourceGroupValidationStrategy extends AbstractResourceGroupValidationStrategy<ResourceGroupElement> {

    @Resource
    private ProfileAttributesValidator profileAttributesValidator;

    @Override
    public List<Exception> validate(ResourceGroupElement value) {
        List<Exception> exceptions = super.validate(value);
        
        // Null and empty source names are both skipped, so a group without one gets only the
        // inherited checks.
        if (value.getSourceName() != null && !value.getSourceName().isEmpty()) {
            exceptions.addAll(profileAttributesValidator
                    .validate(value.getSourceName(), new ResourceGroupProfileAttributeErrorDescriptor()));
        }

        return exceptions;
    }

    protected ProfileAttributesValidator getProfileAttributesValidator() {
        return profileAttributesValidator;
    }

    protected void setProfileAttributesValidator(ProfileAttributesValidator profileAttributesValidator) {
        this.profileAttributesValidator = profileAttributesValidator;
    }
}
