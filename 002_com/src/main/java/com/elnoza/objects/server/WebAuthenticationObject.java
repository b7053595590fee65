/*
 * Holds a user's name, roles and authentication flag as an immutable result object, which Jackson
 * can build from JSON through the annotated constructor.
 */
package com.elnoza.objects.server;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solrevex.operator.ResultObjectAdapter;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The user a web app runs for: name, roles and whether the user is authenticated.
 */
public class WebAuthenticationObject extends ResultObjectAdapter {

    private static final long serialVersionUID = -6034983046379214183L;

    private final String userName;
    private final Set<String> roles;
    private final boolean authenticated;

    @JsonCreator
    public WebAuthenticationObject(@JsonProperty("userName") String userName, @JsonProperty("roles") Set<String> roles,
            @JsonProperty("authenticated") boolean authenticated) {
        this.userName = userName;
        // Copying into a TreeSet detaches the roles from the caller's set, sorts them and drops
        // duplicates. A missing roles list becomes an empty set rather than null.
        this.roles = roles == null ? new TreeSet<>() : new TreeSet<>(roles);
        this.authenticated = authenticated;
    }

    public String getUserName() {
        return userName;
    }

    public Set<String> getRoles() {
        // A read-only view, so callers cannot change the roles held here.
        return Collections.unmodifiableSet(roles);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public String toString() {
        return "User " + userName + (authenticated ? "" : " (not authenticated)") + " with roles " + roles;
    }
}
