/*
 * Stand-in for the platform's security module: the kind of a principal (user, group or role),
 * equal by its name.
 */
package com.hp.systinet.security.acl;

import java.io.Serializable;

public class PrincipalCategory implements Serializable {

    public static final PrincipalCategory USER = new PrincipalCategory("user");
    public static final PrincipalCategory GROUP = new PrincipalCategory("group");
    public static final PrincipalCategory ROLE = new PrincipalCategory("role");

    private final String name;

    public PrincipalCategory(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PrincipalCategory && name.equals(((PrincipalCategory) o).name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
