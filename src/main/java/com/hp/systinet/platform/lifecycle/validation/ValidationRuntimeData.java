/*
 * Per-record runtime state of one policy compliance validation: the policy UUID, the required
 * flag, an optional manual task id, and the UUIDs and status of the validation run. Instances come
 * either from a ValidationDefinitionData or directly from a record and a policy UUID. Each
 * constructor taking a record, update and replicate set canStartPromotion to TRUE and canPromote
 * to FALSE. The last status is stored as a ResultCode ordinal and read back as an enum, and
 * isValidationRunning combines it with validationUuid to tell whether a run is still pending.
 */
package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.io.Serializable;

import org.systinet.policy.client.model.ResultCode;

/**
 * Runtime data for policy compliance validation.
 *
 */
public class ValidationRuntimeData extends RuntimeData implements Serializable, ValidationData {

    private Uuid technicalPolicyUuid;
    private Long taskId;
    private Boolean required;
    private Uuid validationUuid;
    private Uuid transitionValidationUuid;
    private Uuid lastValidationUuid;
    /**
     * Stored as a ResultCode ordinal, so the order of the enum must not change. It starts as
     * UNKNOWN, which isValidationRunning reads as still running once validationUuid is set.
     */
    private Integer lastValidationStatus = ResultCode.UNKNOWN.ordinal();
    /**
     * Transient, so Java serialization drops them and a deserialized copy has a null name and
     * description.
     */
    private transient String policyName;
    private transient String policyDescription;

    /**
     * Leaves every field except lastValidationStatus at null; replicate uses it and then copies
     * the values in.
     */
    public ValidationRuntimeData() {
    }

    public ValidationRuntimeData(GovernanceRecord governanceRecord, ValidationDefinitionData validationDefinitionData) {
        super(governanceRecord, validationDefinitionData);
        setupFromArtifact(validationDefinitionData);
        setPromotionUuid(governanceRecord.getPromotionUuid());
    }

    public ValidationRuntimeData(GovernanceRecord governanceRecord, ValidationDefinitionData validationDefinitionData, Long taskId) {
        super(governanceRecord, validationDefinitionData);
        setupFromArtifact(validationDefinitionData);
        setPromotionUuid(governanceRecord.getPromotionUuid());
        this.taskId = taskId;
    }

    /**
     * Creates runtime data that are not initialized from existing process definition. For example used by Manual Task.
     *
     * @param governanceRecord Governance Record, all local fields must be filled!
     * @param tpUuid Technical Policy UUID
     * @param taskId ID of the manual task that required the policy compliance validation.
     */
    public ValidationRuntimeData(GovernanceRecord governanceRecord, Uuid tpUuid, Long taskId) {
        super(governanceRecord);
        technicalPolicyUuid = tpUuid;
        // Unlike the definition-based constructors, required does not come from a definition and
        // is always TRUE here.
        required = Boolean.TRUE; // required by default
        setCanStartPromotion(Boolean.TRUE);
        setCanPromote(Boolean.FALSE);
        setPromotionUuid(governanceRecord.getPromotionUuid());
        this.taskId = taskId;
    }

    @Override
    public void update(StateDefinitionData stateDefinitionData) {
        // Reapplies the policy UUID and the required flag from the new definition. Any other
        // StateDefinitionData subtype fails the cast with a ClassCastException.
        setupFromArtifact((ValidationDefinitionData)stateDefinitionData);
    }

    private void setupFromArtifact(ValidationDefinitionData stateDefinitionData) {
        technicalPolicyUuid = stateDefinitionData.getTechnicalPolicyUuid();
        required = stateDefinitionData.getRequired();
        setCanStartPromotion(Boolean.TRUE);
        setCanPromote(Boolean.FALSE);
    }

    public Uuid getTechnicalPolicyUuid() {
        return technicalPolicyUuid;
    }

    public void setTechnicalPolicyUuid(Uuid technicalPolicy) {
        this.technicalPolicyUuid = technicalPolicy;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Uuid getValidationUuid() {
        return validationUuid;
    }

    public void setValidationUuid(Uuid validationUuid) {
        this.validationUuid = validationUuid;
    }

    public Uuid getLastValidationUuid() {
        return lastValidationUuid;
    }

    public void setLastValidationUuid(Uuid lastValidationUuid) {
        this.lastValidationUuid = lastValidationUuid;
    }

    public Integer getLastValidationStatus() {
        return lastValidationStatus;
    }

    public ResultCode getLastValidationStatusAsEnum () {
        // Null maps to UNKNOWN. Otherwise the number indexes ResultCode.values(), so a value
        // outside the enum's range throws ArrayIndexOutOfBoundsException.
        if (lastValidationStatus == null)
            return ResultCode.UNKNOWN;
        return ResultCode.values()[lastValidationStatus];
    }

    public void setLastValidationStatus(Integer lastValidationStatus) {
        this.lastValidationStatus = lastValidationStatus;
    }

    public Uuid getTransitionValidationUuid() {
        return transitionValidationUuid;
    }

    public void setTransitionValidationUuid(Uuid transitionValidationUuid) {
        this.transitionValidationUuid = transitionValidationUuid;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyDescription() {
        return policyDescription;
    }

    public void setPolicyDescription(String policyDescription) {
        this.policyDescription = policyDescription;
    }

    @Override
    public RuntimeData replicate() {
        // The copy takes the base fields through cloneBase, plus the policy UUID, required flag,
        // last status, last validation UUID and validation UUID. Task id, transition validation
        // UUID and the policy texts stay at their defaults.
        ValidationRuntimeData newVRD = new ValidationRuntimeData();
        super.cloneBase(newVRD);
        newVRD.setTechnicalPolicyUuid(getTechnicalPolicyUuid());
        newVRD.setRequired(getRequired());
        newVRD.setCanStartPromotion(Boolean.TRUE);
        newVRD.setCanPromote(Boolean.FALSE);
        newVRD.setLastValidationStatus(getLastValidationStatus());
        newVRD.setLastValidationUuid(getLastValidationUuid());
        newVRD.setValidationUuid(getValidationUuid());
        return newVRD;
    }

    @Override
    public boolean canReplicate(StateDefinitionData stateData) {
        // Any non-null state definition allows replication; its content is not checked.
        return stateData != null;
    }

    /**
     * Checks if validation for this runtime data is running already.
     *
     * @return true if validation for this runtime data is running already.
     */
     public boolean isValidationRunning() {
         // Running means a validation UUID is set but no result has been recorded yet, that is,
         // the status is UNKNOWN. A null status also reads as UNKNOWN here.
         if (this.getLastValidationStatusAsEnum().equals(ResultCode.UNKNOWN) && this.validationUuid != null) return true;
         return false;
     }
}
