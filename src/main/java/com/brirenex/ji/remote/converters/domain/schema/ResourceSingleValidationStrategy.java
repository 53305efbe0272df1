/*
 * Validates a single resource element by running the inherited checks first. If the element
 * carries an expression, its text is passed to the profile-attribute validator. Any errors it
 * returns are appended with a fixed error code and a message about invalid profile attributes.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributesValidator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ResourceSingleValidationStrategy extends AbstractResourceSingleValidationStrategy<ResourceSingleElement> {
    @Resource
    protected ProfileAttributesValidator profileAttributesValidator;

    @Override
    public List<Exception> validate(ResourceSingleElement value) {
        List<Exception> exceptions = super.validate(value);

        // Only a null expression object is skipped; the inner expression string is passed on as it
        // is.
        if (value.getExpression() != null){
            exceptions.addAll(profileAttributesValidator.validate(value.getExpression().getExpression(), new ErrorDescriptor()
                    .setErrorCode("domain.schema.resources.expression.profile.attribute.exception")
                    .setMessage("Expression contains invalid profile attribute")));
        }

        return exceptions;
    }

    public ProfileAttributesValidator getProfileAttributesValidator() {
        return profileAttributesValidator;
    }

    public void setProfileAttributesValidator(ProfileAttributesValidator profileAttributesValidator) {
        this.profileAttributesValidator = profileAttributesValidator;
    }
}
