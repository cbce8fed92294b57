package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * Operations to access metadata of technical policy in validation.
 *
 */
public interface ValidationData {

    /**
     * @return UUID of policy in repository
     */
    Uuid getTechnicalPolicyUuid();

    /**
     * @return Name of policy retrieved from repository of Systinet Policy Manager
     */
    String getPolicyName();

    /**
     * @return Description of policy retrieved from repository of Systinet Policy Manager
     */
    String getPolicyDescription();

    /**
     * Both implementations keep name and description in transient fields. They are not serialized
     * and read back as null after deserialization until set again.
     */
    void setPolicyDescription(String policyDescription);

    void setPolicyName(String policyName);
}
