/*
 * Stand-in for the host server's user details service (com.brirenex.jasperserver): signs in the users that
 * UserAuthorityService stores, for the login filter of the security chain.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class MetadataUserDetailsService implements UserDetailsService {

    private UserAuthorityService userAuthorityService;

    public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        User user = userAuthorityService.getUser(null, username);
        if (user == null) {
            throw new UsernameNotFoundException(username);
        }
        return new MetadataUserDetails(user);
    }
}
