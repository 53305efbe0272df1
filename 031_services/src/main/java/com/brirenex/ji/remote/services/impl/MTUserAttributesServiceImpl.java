/*
 * Handles profile attributes for a user principal by delegating to a remote attributes service
 * keyed by a tenant-qualified user name. Each operation first builds that name from the
 * principal's tenant id and username through the multi-tenancy configuration. Looking up one
 * attribute fetches the whole list and scans it by name. A data-integrity failure on save is
 * reported to the caller as an illegal value.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.services.AttributesRemoteService;
import com.brirenex.jasperserver.remote.services.GenericAttributesService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Component("mtUserAttributesService")
public class MTUserAttributesServiceImpl implements GenericAttributesService<User> {

    @Resource(name = "attributesRemoteService")
    private AttributesRemoteService service;

    @Resource
    private MultiTenancyConfiguration multiTenancyConfiguration;

    @Override
    public void deleteAttribute(User principal, ProfileAttribute pa) {
        String qName = multiTenancyConfiguration.makeQualifiedName(principal.getTenantId(), principal.getUsername());
        service.deleteAttribute(qName, pa);
    }

    @Override
    public List<ProfileAttribute> getAttributes(User principal) throws ServiceException {
        String qName = multiTenancyConfiguration.makeQualifiedName(principal.getTenantId(), principal.getUsername());
        return service.getAttributesOfUser(qName);
    }

    @Override
    public ProfileAttribute getAttribute(User principal, String name) throws ServiceException {
        List<ProfileAttribute> attributes = getAttributes(principal);
        for (ProfileAttribute p : attributes){
            // The first case-sensitive name match is returned; null comes back when nothing
            // matches, including when the list is empty.
            if (p.getAttrName().equals(name))
                return p;
        }
        return null;
    }

    @Override
    public void putAttribute(User principal, ProfileAttribute pa) throws IllegalParameterValueException {
        String qName = multiTenancyConfiguration.makeQualifiedName(principal.getTenantId(), principal.getUsername());
        try {
            service.putAttribute(qName, pa);
        } catch(DataIntegrityViolationException dive){
            throw new IllegalParameterValueException("value", pa.getAttrValue());
        }
    }
}
