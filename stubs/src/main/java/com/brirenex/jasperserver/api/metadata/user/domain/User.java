/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.User,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain;

import java.util.List;
import java.util.Set;

public interface User extends TenantQualified {

    String getUsername();

    void setUsername(String username);

    String getFullName();

    void setFullName(String fullName);

    String getPassword();

    void setPassword(String password);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isExternallyDefined();

    void setExternallyDefined(boolean externallyDefined);

    void setTenantId(String tenantId);

    Set<Role> getRoles();

    void setRoles(Set<Role> roles);

    void addRole(Role role);

    /**
     * The user's profile attributes (ProfileAttribute objects).
     */
    List getAttributes();
}
