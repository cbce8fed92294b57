package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Runtime record of one manual approval task for a governance record, built from a
 * ManualTaskStateData definition and refreshed from it by update. The definition's name,
 * description, order, policy and assignees are copied in, and each security principal is wrapped
 * in a task-level Principal. Approval date and approver name are set separately. The validation
 * set links the task to validation runs, and its first entry drives the running, execution-id and
 * failure checks. replicate produces an independent copy for reuse.
 */
public class ManualTaskData extends RuntimeData {

    protected String name;

    protected String description;

    private Date approvalDate;

    private String approverUserName;

    /**
     * Defaults to 1 so that a task built with the no-argument constructor still has an order; the
     * definition's value overwrites it.
     */
    private Integer order = 1;

    private Set<Principal> assigneeSet;

    private Set<ValidationRuntimeData> validation;

    private Uuid technicalPolicyUuid;

    private String policyName;

    public ManualTaskData() {
        //do nothing
    }

    public ManualTaskData(GovernanceRecord record, ManualTaskStateData manualTaskStateData) {
        super(record, manualTaskStateData);
        setupFromStageDefinitionData(manualTaskStateData);
    }

    /**
     * Shared by the constructor and update, so a definition change overwrites the name,
     * description, order, policy and the whole assignee set.
     */
    private void setupFromStageDefinitionData(ManualTaskStateData manualTaskStateData) {
        this.name = manualTaskStateData.getName();
        this.description = manualTaskStateData.getDescription();
        this.order = manualTaskStateData.getOrder();

        assigneeSet = accomodateAssignees(manualTaskStateData.getAssigneeSet());

        policyName = manualTaskStateData.getPolicyName();
        technicalPolicyUuid = manualTaskStateData.getTechnicalPolicyUuid();

    }

    /**
     * Builds a fresh set and wraps each security principal with the current getId() as its task
     * id; the input must be non-null, and an empty input gives an empty set.
     */
    private Set<Principal> accomodateAssignees(Set<com.hp.systinet.security.role.Principal> stateDataAssignees) {
        HashSet<Principal> retval = new HashSet<Principal>();
        for( com.hp.systinet.security.role.Principal dataAssignee: stateDataAssignees) {
          retval.add( new Principal(getId(), dataAssignee) );
        }
        return retval;
    }

    /**
     * Reverse of accomodateAssignees: unwraps each task Principal back to its security principal
     * into a new set; requires a non-null assignee set.
     */
    public Set<com.hp.systinet.security.role.Principal> getSecurityAssignees() {
        HashSet<com.hp.systinet.security.role.Principal> retval = new HashSet<com.hp.systinet.security.role.Principal>();
        for( Principal dataAssignee: getAssigneeSet()) {
            retval.add( dataAssignee.getPrincipal() );
        }
        return retval;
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

    @Override
    public void update(StateDefinitionData stateDefinitionData) {
        // The cast requires a ManualTaskStateData; the stored stage version is then taken from the
        // definition so the record matches it.
        setupFromStageDefinitionData((ManualTaskStateData) stateDefinitionData);
        setStageDataVersion(stateDefinitionData.getVersion());
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("name", getName())
            .append("description", getDescription()).toString();
    }

    public void setApprovalDate(Date approvalDate) {
        this.approvalDate = approvalDate;
    }

    public Date getApprovalDate() {
        return approvalDate;
    }

    public void setApproverUserName(String approverUserName) {
        this.approverUserName = approverUserName;
    }

    public String getApproverUserName() {
        return approverUserName;
    }

    /**
     * In which order should this task appear in the list.
     * @return integer order
     */
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Set<Principal> getAssigneeSet() {
        return assigneeSet;
    }

    public void setAssigneeSet(Set<Principal> assigneeSet) {
        this.assigneeSet = assigneeSet;
    }

    public Set<ValidationRuntimeData> getValidation() {
        return validation;
    }

    public void setValidation(Set<ValidationRuntimeData> validation) {
        this.validation = validation;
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

    public boolean isValidationRunning() {
        ValidationRuntimeData vrtd = getValidationRuntimeData();
        return vrtd != null && vrtd.isValidationRunning();
    }

    /**
     * Prefers the uuid of the current validation and falls back to the last one; returns null when
     * there is no validation data.
     */
    public Uuid getValidationExecutionUuid() {
        Uuid validationUuid =  null;
        ValidationRuntimeData vrtd = getValidationRuntimeData();
        if( vrtd == null) {
            return null;
        }
        validationUuid = vrtd.getValidationUuid();
        if (validationUuid == null) {
            validationUuid = vrtd.getLastValidationUuid();
        }
        return validationUuid;
    }

    /**
     * Uses the first element the set's iterator yields; returns null for a null or empty set.
     */
    public ValidationRuntimeData getValidationRuntimeData() {
        ValidationRuntimeData vrtd = null;
        if (validation != null && validation.size() > 0) {
            vrtd = validation.iterator().next();
        }
        return vrtd;
    }

    /**
     * True only when validation data exists, that data forbids promotion, no run is in progress
     * and the task itself cannot promote; for example, a finished validation with getCanPromote
     * false on both gives true.
     */
    public boolean validationFailed() {
        return (validation != null && validation.size() > 0) && !getValidationRuntimeData().getCanPromote()
            && !isValidationRunning() && !getCanPromote();
    }

    @Override
    public RuntimeData replicate() {
        // Copies base fields through cloneBase, then the task fields. The assignee and validation
        // sets are new sets, but the assignee elements are shared with this task.
        ManualTaskData newMTD = new ManualTaskData();
        cloneBase(newMTD);
        newMTD.setName( getName() );
        newMTD.setDescription( getDescription() );
        newMTD.setApprovalDate( getApprovalDate() );
        newMTD.setApproverUserName( getApproverUserName() );
        newMTD.setAssigneeSet( new HashSet<Principal>(getAssigneeSet()) );
        newMTD.setOrder(getOrder());
        newMTD.setPolicyName(getPolicyName());
        newMTD.setTechnicalPolicyUuid(getTechnicalPolicyUuid());
        newMTD.setCanStartPromotion( getCanStartPromotion() );
        newMTD.setCanPromote( getCanPromote() );
        // The copy always gets a non-null validation set, which holds a replica of the first
        // validation entry if this task has one.
        newMTD.setValidation( new HashSet<ValidationRuntimeData>() );
        if ( validation != null && validation.size() > 0) {
          newMTD.getValidation().add((ValidationRuntimeData) getValidationRuntimeData().replicate());  
        }
        return newMTD;
    }


    @Override
    public boolean canReplicate(StateDefinitionData stateData) {
        // Any non-null definition allows replication.
        return (stateData != null);
    }

}
