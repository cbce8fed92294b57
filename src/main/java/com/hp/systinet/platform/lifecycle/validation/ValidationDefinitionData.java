/*
 * Definition of a policy compliance validation attached to a process state. It holds the technical
 * policy UUID and a required flag, and it produces ValidationRuntimeData for governance records.
 * It counts as state data rather than promotion data, so both createPromotionData variants throw.
 * Policy name and description are transient display values filled in through their setters.
 */
package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

/**
 * Definition data holder for policy compliance validation.
 *
 */
public class ValidationDefinitionData extends StateDefinitionData implements ValidationData {

    /**
     * Compared in isSame to decide whether two definitions describe the same validation.
     */
    private Uuid technicalPolicyUuid;
    private Boolean required;
    private transient String policyName;
    private transient String policyDescription;

    @Override
    public RuntimeData createData(ArtifactBase artifactBase, GovernanceRecord governanceRecord) {
        return new ValidationRuntimeData(governanceRecord, this);
    }

    @Override
    public RuntimeData createData(GovernanceRecord governanceRecord) {
        return new ValidationRuntimeData(governanceRecord, this);
    }

    /**
     * Works like createData(governanceRecord) but also stores the given task id on the runtime
     * data; a null taskId leaves it unset.
     */
    public RuntimeData createData(GovernanceRecord governanceRecord, Long taskId) {
        return new ValidationRuntimeData(governanceRecord, this, taskId);
    }

    /**
     * Promotion data is not supported, in line with isPromotionData returning FALSE.
     */
    @Override
    public RuntimeData createPromotionData(ArtifactBase artifactBase, GovernanceRecord governanceRecord) {
        throw new UnsupportedOperationException("Method createPromotionData is not implemented in ValidationDefinition!");
    }

    @Override
    public RuntimeData createPromotionData(GovernanceRecord governanceRecord) {
        throw new UnsupportedOperationException("Method createPromotionData is not implemented in ValidationDefinition!");    }

    @Override
    public Boolean isPromotionData() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean isStateData() {
        return Boolean.TRUE;
    }

    public Uuid getTechnicalPolicyUuid() {
        return technicalPolicyUuid;
    }

    public void setTechnicalPolicyUuid(Uuid technicalPolicyUuid) {
        this.technicalPolicyUuid = technicalPolicyUuid;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a new instance instead of calling Object.clone. It copies name, description, required
        // flag and policy UUID here, then base fields through cloneBase.
        ValidationDefinitionData cloneData = new ValidationDefinitionData();
        cloneData.setPolicyName(getPolicyName());
        cloneData.setPolicyDescription(getPolicyDescription());
        cloneData.setRequired(getRequired());
        cloneData.setTechnicalPolicyUuid(getTechnicalPolicyUuid());
        cloneBase(cloneData);
        return cloneData;
    }

    public String getPolicyDescription() {
        return policyDescription;
    }

    public void setPolicyDescription(String policyDescription) {
        this.policyDescription = policyDescription;
    }

    @Override
    protected Boolean isSame(StateDefinitionData stateDefinitionData) {
        // Two definitions match only when the other one is also a validation definition and both
        // policy UUIDs are equal; the required flag and the names are ignored. It calls equals on
        // this object's UUID, so that UUID must be set before any comparison.
        return (stateDefinitionData instanceof ValidationDefinitionData) && (getTechnicalPolicyUuid().equals(((ValidationDefinitionData) stateDefinitionData).getTechnicalPolicyUuid()));
    }

    @Override
    protected boolean canCopyToProcess(Category process, ArtifactType artifactType) {
        // Any validation definition may be copied to any process and any artifact type.
        return true;
    }
}
