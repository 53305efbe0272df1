/*
 * Stand-in for the host server's keeper of system-logged-in users (com.brirenex.jasperserver.api.security): a
 * user stored under a random password for the span of a headless export, then removed. Only the members that the
 * parts call.
 */
package com.brirenex.jasperserver.api.security;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InMemorySystemLoggedInUserStorage implements SystemLoggedInUserStorage {

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();

    public User storeUserWithRandomPassword(String username) {
        User user = new UserImpl();
        user.setUsername(username);
        user.setPassword(UUID.randomUUID().toString());
        users.put(username, user);
        return user;
    }

    public void removeUser(String username, String password) {
        User user = users.get(username);
        if (user != null && user.getPassword().equals(password)) {
            users.remove(username);
        }
    }
}
