package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * A technical policy as the lifecycle user interface lists it.
 */
public class TechnicalPolicyBean {

    private final Uuid id;

    public TechnicalPolicyBean(Uuid id) {
        this.id = id;
    }

    /**
     * The policy's uuid on the policy server.
     */
    public Uuid getId() {
        return id;
    }
}
