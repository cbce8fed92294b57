/*
 * Summarizes one technical policy for the lifecycle UI: the policy bean, artifact names, the
 * validation result code, running and required flags, validation uuids and runtime data. Identity
 * depends only on the policy id, so a set of PolicyInfo holds at most one entry per policy,
 * whatever its other fields contain.
 */
package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Set;

import org.systinet.policy.client.model.ResultCode;

public class PolicyInfo {
    private TechnicalPolicyBean policy;
    private Set<String> artifacts;
    private ResultCode validationStatus;
    private boolean running;
    private boolean required;
    private Set<Uuid> validationUuids;
    private Set<ValidationRuntimeData> runtimeData;

    /**
     * This constructor leaves artifacts, validationStatus, validationUuids and runtimeData null,
     * and both flags false, until setters fill the ones that have setters.
     */
    public PolicyInfo(TechnicalPolicyBean policy) {
        this.policy = policy;
    }

    public PolicyInfo(TechnicalPolicyBean policy, Set<String> artifacts, ResultCode validationStatus, Set<Uuid> validationUuids) {
        this.policy = policy;
        this.artifacts = artifacts;
        this.validationStatus = validationStatus;
        this.validationUuids = validationUuids;
    }

    public TechnicalPolicyBean getPolicy() {
        return policy;
    }

    public Set<String> getArtifacts() {
        return artifacts;
    }

    public ResultCode getValidationStatus() {
        return validationStatus;
    }

    public Set<Uuid> getValidationUuids() {
        return validationUuids;
    }

    public Set<ValidationRuntimeData> getRuntimeData() {
        return runtimeData;
    }

    public void setRuntimeData(Set<ValidationRuntimeData> runtimeData) {
        this.runtimeData = runtimeData;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PolicyInfo that = (PolicyInfo) o;

        // Two infos are equal only when both have a policy and their ids are equal, and all other
        // fields are ignored. Two distinct instances that both have a null policy are therefore
        // not equal.
        if (policy != null && that.policy != null && policy.getId().equals(that.policy.getId())) return true;

        return false;
    }

    @Override
    public int hashCode() {
        // This matches equals: equal infos share a policy id and so share its hash, and a null
        // policy gives 0.
        return policy != null ? policy.getId().hashCode() : 0;
    }
}
