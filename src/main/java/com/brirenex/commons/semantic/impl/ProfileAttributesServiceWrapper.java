/*
 * Looks up a profile attribute of the current user by exact name, optionally limited to one
 * category given as text. The category text becomes a ProfileAttributeCategory, the service
 * returns the current user's attributes for it, and the first one with a matching name is
 * returned. The setters must be called before lookups; the message source and category list are
 * used only when the category text is not valid.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A wrapper for a user profile attribute service.
 */
public class ProfileAttributesServiceWrapper {

    private static final Log log = LogFactory.getLog(ProfileAttributesServiceWrapper.class);
    private ProfileAttributeService profileAttributeService;
    private MessageSource messageSource;
    private List<ProfileAttributeCategory> profileAttributeCategories;

    public void setProfileAttributeService(ProfileAttributeService profileAttributeService) {
        this.profileAttributeService = profileAttributeService;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setProfileAttributeCategories(List<ProfileAttributeCategory> profileAttributeCategories) {

        this.profileAttributeCategories = profileAttributeCategories;
    }

    public ProfileAttribute getAttribute(String attrName, String category) {

        ProfileAttributeCategory profileAttributeCategory = null;
        // A null category goes to the service as null rather than failing. Otherwise the text is
        // upper-cased and matched to a constant name, so "user" and "User" would both find a
        // constant named USER.
        if (category != null) {
            try {
                profileAttributeCategory = ProfileAttributeCategory.valueOf(category.toUpperCase());
            } catch (IllegalArgumentException e) {
                // The message gets three arguments: the bad category, the attribute name in single
                // quotes and the configured category list. It is resolved in the current locale.
                String message = messageSource.getMessage("profile.attribute.exception.substitution.category.invalid",
                        new Object[]{category, "'" + attrName + "'", profileAttributeCategories.toString()}, LocaleContextHolder.getLocale());

                log.error(message);
                throw new JSException(message);
            }
        }

        List<ProfileAttribute> profileAttributes = profileAttributeService.getCurrentUserProfileAttributes(profileAttributeCategory);
        if (profileAttributes != null) {
            for (ProfileAttribute profileAttribute : profileAttributes) {
                if (profileAttribute.getAttrName().equals(attrName)) {
                    return profileAttribute;
                }
            }
        }

        // A null list from the service, or no match, gives null; names are compared
        // case-sensitively.
        return null;
    }

    /**
     * As getAttribute(attrName, category). When required is true a missing attribute fails with a
     * JSException; otherwise it gives null.
     */
    public ProfileAttribute getAttribute(String attrName, String category, boolean required) {
        ProfileAttribute profileAttribute = getAttribute(attrName, category);
        if (profileAttribute == null && required) {
            // For example, attribute x in category user gives: Profile attribute 'x' not found in
            // category user.
            String message = "Profile attribute '" + attrName + "' not found" + (category != null ? " in category " + category : "");
            log.error(message);
            throw new JSException(message);
        }
        return profileAttribute;
    }
}
