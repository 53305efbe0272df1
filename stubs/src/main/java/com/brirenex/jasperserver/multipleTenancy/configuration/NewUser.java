/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.configuration.NewUser,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.configuration;

import java.util.List;

/**
 * A user every new organization gets: name, password and role names.
 */
public class NewUser {

    private String username;
    private String password;
    private List<String> roles;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
