/*
 * Stand-in for the platform's security module: the user the current thread works for, with the
 * groups the user is in and the roles the user holds in each domain. The caller sets it.
 */
package com.hp.systinet.security.auth;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SecurityContext {

    private static final ThreadLocal<SecurityContext> CURRENT = new ThreadLocal<SecurityContext>();

    private final String name;
    private final Set<String> groups;
    private final Map<String, Set<String>> rolesByDomain;

    public SecurityContext(String name, Set<String> groups, Map<String, Set<String>> rolesByDomain) {
        this.name = name;
        this.groups = groups;
        this.rolesByDomain = rolesByDomain;
    }

    /**
     * Null until the caller sets a context for this thread.
     */
    public static SecurityContext current() {
        return CURRENT.get();
    }

    public static void setCurrent(SecurityContext context) {
        CURRENT.set(context);
    }

    public String getName() {
        return name;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public Set<String> getRoles(String domain) {
        Set<String> roles = rolesByDomain.get(domain);
        return roles == null ? Collections.<String>emptySet() : roles;
    }
}
