package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.services.impl.UserAttributesServiceImpl;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Component("mtUserAttributesService")
public class MTUserAttributesServiceImpl extends UserAttributesServiceImpl {

    @Resource
    private MultiTenancyConfiguration multiTenancyConfiguration;

    /**
     * Method to delete a given attribute.
     * @param principal     The user principal object.
     * @param pa            The attribute to delete.
     */
    public void deleteAttribute(User principal, ProfileAttribute pa) {
        super.deleteAttribute(principal, pa);
    }

    /**
     * This method fetches all the user profile attributes for a user.
     * @param principal     The user principal object.
     * @return              A list of the user attributes.
     */
    public List<ProfileAttribute> getAttributes(User principal) throws ServiceException {
        return super.getAttributes(principal);
    }
    /**
     * Method to retrieve a specific attribute.
     * @param principal     The user principal object.
     * @param name          The attribute name to retrieve.
     * @return              The attribute if found, null if not found.
     */
    public ProfileAttribute getAttribute(User principal, String name) throws ServiceException {
        // The attribute is found by a linear scan over all of the user's attributes.
        List<ProfileAttribute> attributes = getAttributes(principal);
        for (ProfileAttribute p : attributes){
            // The name match is case-sensitive and the first match wins. A null name never
            // matches.
            if (p.getAttrName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Method to save a given attribute.
     * @param principal     The user principal object.
     * @param pa            The attribute to put.
     */
    public void putAttribute(User principal, ProfileAttribute pa) throws IllegalParameterValueException {
        try {
            super.putAttribute(principal, pa);
        } catch (DataIntegrityViolationException dive) {
            // A persistence integrity failure is reported to the client as an illegal "value"
            // parameter that carries the rejected attribute value.
            throw new IllegalParameterValueException("value", pa.getAttrValue());
        }
    }

    @Override
    protected User getPersistentPrincipal(User principal) {
        // The username is qualified with the principal's tenant id, so users with the same name in
        // different tenants resolve to separate accounts.
        User user = userAuthorityService.getUser(null,multiTenancyConfiguration.makeQualifiedName(principal.getTenantId(), principal.getUsername()));
        if (user == null) {
            // A missing user becomes an HTTP 404 ServiceException, so callers never receive null
            // from this method.
            throw new ServiceException(HttpServletResponse.SC_NOT_FOUND, "user: " + principal.getUsername()+" not found ");
        }
        return user;
    }
}
