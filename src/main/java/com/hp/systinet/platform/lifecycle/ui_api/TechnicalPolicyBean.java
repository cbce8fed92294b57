package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * A technical policy as the lifecycle user interface lists it.
 */
public class TechnicalPolicyBean {

    private final Uuid id;
    private final String name;
    private final String description;

    public TechnicalPolicyBean(Uuid id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * The policy's uuid on the policy server.
     */
    public Uuid getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
