package com.hp.systinet.platform.lifecycle.approval;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * One user's vote on an approval: the user, whether the user approves, and the groups and roles
 * the vote is cast for.
 */
public class ApprovalResponse implements Serializable {

    private String userName;
    private Boolean response;
    private Set<String> groupNames = new HashSet<String>();
    private Set<String> roleNames = new HashSet<String>();

    public ApprovalResponse() {
    }

    public ApprovalResponse(String userName, Boolean response) {
        this.userName = userName;
        this.response = response;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * TRUE approves, FALSE rejects.
     */
    public Boolean getResponse() {
        return response;
    }

    public Set<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(Set<String> groupNames) {
        this.groupNames = groupNames;
    }

    public Set<String> getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(Set<String> roleNames) {
        this.roleNames = roleNames;
    }

    @Override
    public String toString() {
        return "ApprovalResponse{" + userName + "=" + response + ", groups=" + groupNames + ", roles=" + roleNames + '}';
    }
}
