package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.security.acl.PrincipalCategory;

import java.io.Serializable;

/**
 * Task-scoped wrapper around a security principal that carries the owning task id and its own id,
 * exposing name and category as strings for property-style access.
 */
public class Principal implements Serializable {
    private com.hp.systinet.security.role.Principal pr;
    private Long id;
    private Long taskId;

    public Principal(Long taskId, com.hp.systinet.security.role.Principal pr) {
        this.taskId = taskId;
        this.pr = pr;
    }

    public Principal() {
        // Starts as a USER principal with an empty name, so the name and category setters have an
        // object to write into.
        pr = new com.hp.systinet.security.role.Principal(PrincipalCategory.USER, "");
    }

    public String getPrincipalName() {
        return pr.getPrincipalName();
    }

    public String getPrincipalCategory() {
        return pr.getPrincipalCategory().toString();
    }

    public void setPrincipalName(String name) {
        pr.setPrincipalName(name);
    }

    public void setPrincipalCategory(String category) {
        // Each call wraps the string in a new PrincipalCategory, replacing the previous category.
        pr.setPrincipalCategory(new PrincipalCategory(category));
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public com.hp.systinet.security.role.Principal getPrincipal() {
        return pr;
    }
}
