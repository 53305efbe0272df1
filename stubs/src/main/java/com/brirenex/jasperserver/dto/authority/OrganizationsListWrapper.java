/*
 * Stand-in for com.brirenex.jasperserver.dto.authority.OrganizationsListWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.authority;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of organizations, as one REST entity.
 */
@XmlRootElement(name = "organizations")
public class OrganizationsListWrapper {
    private List<ClientTenant> list;

    public OrganizationsListWrapper() {
    }

    public OrganizationsListWrapper(List<ClientTenant> list) {
        this.list = list;
    }

    public List<ClientTenant> getList() {
        return list;
    }

    public OrganizationsListWrapper setList(List<ClientTenant> list) {
        this.list = list;
        return this;
    }
}
