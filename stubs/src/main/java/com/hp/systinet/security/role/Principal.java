/*
 * Stand-in for the platform's security module: a user, group or role principal, equal by
 * category and name.
 */
package com.hp.systinet.security.role;

import com.hp.systinet.security.acl.PrincipalCategory;

import java.io.Serializable;

public class Principal implements Serializable {

    private PrincipalCategory principalCategory;
    private String principalName;

    public Principal(PrincipalCategory principalCategory, String principalName) {
        this.principalCategory = principalCategory;
        this.principalName = principalName;
    }

    public static Principal getUserPrincipal(String name) {
        return new Principal(PrincipalCategory.USER, name);
    }

    public static Principal getGroupPrincipal(String name) {
        return new Principal(PrincipalCategory.GROUP, name);
    }

    public static Principal getRolePrincipal(String name) {
        return new Principal(PrincipalCategory.ROLE, name);
    }

    public PrincipalCategory getPrincipalCategory() {
        return principalCategory;
    }

    public void setPrincipalCategory(PrincipalCategory principalCategory) {
        this.principalCategory = principalCategory;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Principal)) return false;
        Principal that = (Principal) o;
        return principalCategory.equals(that.principalCategory) && principalName.equals(that.principalName);
    }

    @Override
    public int hashCode() {
        return 31 * principalCategory.hashCode() + principalName.hashCode();
    }

    @Override
    public String toString() {
        return principalCategory + ":" + principalName;
    }
}
