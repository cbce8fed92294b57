/*
 * Holds the state a lifecycle stage keeps for one artifact at run time: the GovernanceRecord it
 * belongs to, the current state Category, and flags for whether promotion can start or proceed. It
 * also keeps the UUID and version of the stage definition it was built from, and a promotion UUID.
 * Subclasses implement update, replicate and canReplicate, and can use cloneBase to copy the
 * shared fields into a new instance.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.io.Serializable;

/**
 * base class for all types of stage data
 *
 */
public abstract class RuntimeData extends LifecycleBase implements Serializable {
    private Long id;

    /*
      * reference to governance record
      */
    private GovernanceRecord governanceRecord;

    /**
     * current state of artifact (RD and SD)
     */
    private Category state;

    /**
     * Both promotion flags start as FALSE, so a new instance allows neither until a subclass or
     * caller sets them.
     */
    private Boolean canStartPromotion = Boolean.FALSE;

    private Boolean canPromote = Boolean.FALSE;

    /**
     * The definition UUID and version are read and written through the StageData accessors, not
     * through accessors named after these fields.
     */
    private Uuid definitionDataUuid;

    private Integer definitionDataVersion;

    private Integer version;

    private Uuid promotionUuid = null;

    public RuntimeData() {
    }

    /**
     * The state is read from the record once here, so a later setState on the record does not
     * change this field.
     */
    public RuntimeData(GovernanceRecord record, StateDefinitionData stateDefinitionData) {
        this.governanceRecord = record;
        this.state = record.getState();
        this.definitionDataUuid = stateDefinitionData.getBaseUuid();
        this.definitionDataVersion = stateDefinitionData.getVersion();
    }

    /**
     * Leaves the stage definition UUID and version null.
     */
    public RuntimeData(GovernanceRecord record) {
        this.governanceRecord = record;
        this.state = record.getState();
    }

    /**
     * The artifact argument is not read; this sets the same fields as the two-argument
     * constructor.
     */
    @Deprecated
    public RuntimeData(ArtifactBase artifact, GovernanceRecord record, StateDefinitionData stateDefinitionData) {
        this.governanceRecord = record;
        this.state = record.getState();
        this.definitionDataUuid = stateDefinitionData.getBaseUuid();
        this.definitionDataVersion = stateDefinitionData.getVersion();
    }

    public GovernanceRecord getGovernanceRecord() {
        return governanceRecord;
    }

    public void setGovernanceRecord(GovernanceRecord governanceRecord) {
        this.governanceRecord = governanceRecord;
    }

    public Category getState() {
        return state;
    }

    public void setState(Category state) {
        this.state = state;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getCanStartPromotion() {
        return canStartPromotion;
    }

    public void setCanStartPromotion(Boolean canStartPromotion) {
        this.canStartPromotion = canStartPromotion;
    }

    public Boolean getCanPromote() {
        return canPromote;
    }

    public void setCanPromote(Boolean canPromote) {
        this.canPromote = canPromote;
    }

    /**
     * method is called when user hits transfer button
     */
    public void nextStageSelected() {
    }

    /**
     * method is called when stage data in definition is changed
     */
    public abstract void update(StateDefinitionData stateDefinitionData);

    /**
     * replicates data for 1:1 relation between stage data
     */
    public abstract RuntimeData replicate();

    /**
     * @return true, if it's possible to replicate stage data from params to this
     */
    public abstract boolean canReplicate(StateDefinitionData stateData);

    /**
     * The copy gets a fresh base UUID, so under equals and hashCode it is a different object from
     * this one, while the governance record reference is shared rather than copied. id, version,
     * both promotion flags and the promotion UUID stay at the new instance's defaults. Subclasses
     * must copy those themselves, as ApprovalData.replicate does for the promotion UUID and
     * canPromote.
     */
    public void cloneBase(RuntimeData newRD) {
        newRD.setBaseUuid(PropertiesUtil.newUuid());
        newRD.setGovernanceRecord(this.getGovernanceRecord());
        newRD.setState(this.getState());
        newRD.setStageDataUuid(this.getStageDataUuid());
        newRD.setStageDataVersion(this.getStageDataVersion());
    }

    public Uuid getStageDataUuid() {
        return definitionDataUuid;
    }

    public void setStageDataUuid(Uuid stageDataUuid) {
        this.definitionDataUuid = stageDataUuid;
    }

    public Integer getStageDataVersion() {
        return definitionDataVersion;
    }

    public void setStageDataVersion(Integer stageDataVersion) {
        this.definitionDataVersion = stageDataVersion;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Replaces the reflection-based output of LifecycleBase with just the base UUID, so the
        // base UUID must be non-null when this is called.
        return "RuntimeData: " + getBaseUuid().toString();
    }

    public Uuid getPromotionUuid() {
        return promotionUuid;
    }

    public void setPromotionUuid(Uuid promotionUuid) {
        this.promotionUuid = promotionUuid;
    }
}
