/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.impl.client;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class MetadataUserDetails implements UserDetails, User {

    private final User user;

    public MetadataUserDetails(User user) {
        this.user = user;
    }

    public Collection<? extends GrantedAuthority> getAuthorities() {
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
        if (user.getRoles() != null) {
            for (Role role : user.getRoles()) {
                authorities.add(new TenantAwareGrantedAuthority(role));
            }
        }
        return authorities;
    }

    public boolean isAccountNonExpired() {
        return true;
    }

    public boolean isAccountNonLocked() {
        return true;
    }

    public boolean isCredentialsNonExpired() {
        return true;
    }

    public String getUsername() {
        return user.getUsername();
    }

    public void setUsername(String username) {
        user.setUsername(username);
    }

    public String getFullName() {
        return user.getFullName();
    }

    public void setFullName(String fullName) {
        user.setFullName(fullName);
    }

    public String getPassword() {
        return user.getPassword();
    }

    public void setPassword(String password) {
        user.setPassword(password);
    }

    public String getEmailAddress() {
        return user.getEmailAddress();
    }

    public void setEmailAddress(String emailAddress) {
        user.setEmailAddress(emailAddress);
    }

    public boolean isEnabled() {
        return user.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        user.setEnabled(enabled);
    }

    public boolean isExternallyDefined() {
        return user.isExternallyDefined();
    }

    public void setExternallyDefined(boolean externallyDefined) {
        user.setExternallyDefined(externallyDefined);
    }

    public String getTenantId() {
        return user.getTenantId();
    }

    public void setTenantId(String tenantId) {
        user.setTenantId(tenantId);
    }

    public Set<Role> getRoles() {
        return user.getRoles();
    }

    public void setRoles(Set<Role> roles) {
        user.setRoles(roles);
    }

    public void addRole(Role role) {
        user.addRole(role);
    }

    public List getAttributes() {
        return user.getAttributes();
    }
}
