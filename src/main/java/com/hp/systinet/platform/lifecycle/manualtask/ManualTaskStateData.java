package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.HashSet;
import java.util.Set;

/**
 * Stage definition of a manual task within a governance process: its name, description, display
 * order, policy reference and assigned security principals. It acts as a factory for
 * ManualTaskData, which copies these fields when created or updated. It supports only state data,
 * not promotion data. clone gives an independent copy with its own assignee set.
 */
public class ManualTaskStateData extends StateDefinitionData {

    private String name;

    private String description;

    private Integer order = 1;

    /**
     * Package-private and starts empty, so a new definition has no assignees rather than null.
     */
    Set<com.hp.systinet.security.role.Principal> assigneeSet = new HashSet<com.hp.systinet.security.role.Principal>();

    private Uuid technicalPolicyUuid;

    private String policyName;

    public ManualTaskStateData() {
        // Every new instance, clones included, starts marked as applying only to the primary root.
        setOnlyForPrimaryRoot(true);
    }

    @Override
    public Boolean isStateData() {
        return Boolean.TRUE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Both createData variants ignore the artifact and build a ManualTaskData from this definition
     * and the record.
     */
    @Override
    public RuntimeData createData(ArtifactBase artifact, GovernanceRecord record) {
        return new ManualTaskData(record, this);
    }

    @Override
    public RuntimeData createData(GovernanceRecord record) {
        return new ManualTaskData(record, this);
    }

    @Override
    public RuntimeData createPromotionData(GovernanceRecord record) {
        // Promotion data is never produced here, which matches isPromotionData returning false;
        // calling either variant throws.
        throw new UnsupportedOperationException("Method createPromotionData is not" +
                    " implemented in ManualTaskStateData!");
    }

    @Override
    public RuntimeData createPromotionData(ArtifactBase artifact, GovernanceRecord record) {
        throw new UnsupportedOperationException("Method createPromotionData is not" +
                    " implemented in ManualTaskStateData!");
    }

    @Override
    public Boolean isPromotionData() {
        return Boolean.FALSE;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Set<com.hp.systinet.security.role.Principal> getAssigneeSet() {
        return assigneeSet;
    }

    public void setAssigneeSet(Set<com.hp.systinet.security.role.Principal> assigneeSet) {
        this.assigneeSet = assigneeSet;
    }

    public Uuid getTechnicalPolicyUuid() {
        return technicalPolicyUuid;
    }

    public void setTechnicalPolicyUuid(Uuid technicalPolicyUuid) {
        this.technicalPolicyUuid = technicalPolicyUuid;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a new instance and copies each assignee into a fresh set, so adding or removing
        // assignees on the clone leaves this definition untouched; base fields come from cloneBase
        // afterwards.
        ManualTaskStateData cloneData = new ManualTaskStateData();
        cloneData.setDescription(getDescription());
        cloneData.setName(getName());
        cloneData.setOrder(getOrder());
        cloneData.setTechnicalPolicyUuid(getTechnicalPolicyUuid());
        cloneData.setPolicyName(getPolicyName());
        cloneData.setAssigneeSet( new HashSet<com.hp.systinet.security.role.Principal>() );
        for(com.hp.systinet.security.role.Principal p : getAssigneeSet()) {
            cloneData.getAssigneeSet().add(p);
        }
        cloneBase(cloneData);
        return cloneData;
    }

    @Override
    protected Boolean isSame(StateDefinitionData stateDefinitionData) {
        // Two definitions count as the same only when both are manual tasks with equal names; this
        // definition's name must be non-null.
        return (stateDefinitionData instanceof ManualTaskStateData &&
            this.getName().equals(((ManualTaskStateData)stateDefinitionData).getName()));
    }

    @Override
    protected boolean canCopyToProcess(Category destinationStage, ArtifactType destinationArtifactType) {
    	// Copying is allowed to any destination stage and artifact type.
    	return true;
    }
    
}
