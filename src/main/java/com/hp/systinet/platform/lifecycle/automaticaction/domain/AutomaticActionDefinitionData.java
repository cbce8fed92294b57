/*
 * Describes an automatic action attached to a lifecycle process: its id, its configuration, and a
 * flag that makes it either state data or promotion data. The createData overloads serve the state
 * case and the createPromotionData overloads serve the promotion case. Each rejects the other
 * kind, and all four build a runtime record through one private helper. Cloning, sameness checks
 * and the copy-to-process check let the process model duplicate, compare and move definitions.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.domain;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionListingApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.spring.BeanFactoryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstracts away automaticAction relevant data used in the LifecycleProcess model.
 */
public class AutomaticActionDefinitionData extends StateDefinitionData {

    private AutomaticActionConfiguration automaticActionConfiguration;
    private String automaticActionId;

    /**
     * Defaults to false, so a new definition counts as state data until it is marked
     * promotion-bound.
     */
    private Boolean isPromotionBound = false;

    public Boolean getIsPromotionBound() {
        return isPromotionBound;
    }

    public void setIsPromotionBound(Boolean promotionBound) {
        isPromotionBound = promotionBound;
    }

    @Override
    public Boolean isStateData() {
        // Always the opposite of isPromotionData, so each definition belongs to exactly one of the
        // two kinds.
        return !isPromotionBound;
    }

    @Override
    public Boolean isPromotionData() {
        return isPromotionBound;
    }

    public String getAutomaticActionId() {
        return automaticActionId;
    }

    public void setAutomaticActionId(String automaticActionId) {
        this.automaticActionId = automaticActionId;
    }

    public AutomaticActionConfiguration getAutomaticActionConfiguration() {
        return automaticActionConfiguration;
    }

    public void setAutomaticActionConfiguration(AutomaticActionConfiguration automaticActionConfiguration) {
        this.automaticActionConfiguration = automaticActionConfiguration;
    }

    @Override
    public AutomaticActionRuntimeData createData(ArtifactBase artifact, GovernanceRecord record) {
        // Only state-bound definitions may produce state runtime data; a promotion-bound one fails
        // here before any record is built.
        if (!isStateData()) {
            throw new UnsupportedOperationException("Can't call method createStateData when definition is promotion data type!");
        }
        return createDataInternal(record);
    }

    @Override
    public AutomaticActionRuntimeData createData(GovernanceRecord record) {
        if (!isStateData()) {
            throw new UnsupportedOperationException("Can't call method createStateData when definition is promotion data type!");
        }
        return createDataInternal(record);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance instead of calling super.clone() and copies the base fields
        // through cloneBase. The copy gets its own configuration instance from the copy
        // constructor rather than sharing this one.
        AutomaticActionDefinitionData cloneData = new AutomaticActionDefinitionData();
        cloneBase(cloneData);
        cloneData.setIsPromotionBound(getIsPromotionBound());
        cloneData.setAutomaticActionConfiguration(new AutomaticActionConfiguration(getAutomaticActionConfiguration()));
        cloneData.setAutomaticActionId(getAutomaticActionId());
        return cloneData;
    }

    @Override
    protected Boolean isSame(StateDefinitionData stateDefinitionData) {
        // Two definitions are the same only when the other is also an automatic action definition
        // with an equal id and an equal configuration; any other type yields false. This
        // definition's id and configuration must be non-null, because equals is called on them.
        boolean result = false;
        if (stateDefinitionData instanceof AutomaticActionDefinitionData) {
            AutomaticActionDefinitionData that = (AutomaticActionDefinitionData) stateDefinitionData;
            if(getAutomaticActionId().equals(that.getAutomaticActionId())) {
                result = getAutomaticActionConfiguration().equals(that.getAutomaticActionConfiguration());
            }
        }
        return result;
    }

    /**
     * Checks, if automatic action with the same Id is available in the destination
     *
     * @param destinationStage
     * @param destinationArtifactType
     * @return true - can be copied, false - cannot be copied
     */
    @Override
    protected boolean canCopyToProcess(Category destinationStage, ArtifactType destinationArtifactType) {
        // Gathers the ids of automatic action definitions already in the destination stage for the
        // destination artifact type. It asks the listing service which actions are available there
        // given those ids, and returns true only if this definition's id is among them.
        boolean result = false;

        // Check, if the automatic action is available in destination
        AutomaticActionListingApi automaticActionListingApi = BeanFactoryHelper.getBean(AutomaticActionListingApi.class);

        List<String> destinationActions = new ArrayList<String>();
        // The destination stage is resolved in the process that owns this definition's state, so
        // this definition must already be attached to a state.
        for (StateDefinitionData stateDefinitionData : this.getState().getProcess().getState(destinationStage).getStateData()) {
            if (stateDefinitionData instanceof AutomaticActionDefinitionData
                    && stateDefinitionData.getArtifactTypes().contains(destinationArtifactType)) {
                destinationActions.add(((AutomaticActionDefinitionData) stateDefinitionData).getAutomaticActionId());
            }
        }

        List<AutomaticActionMetadata> availableAutomaticActions = automaticActionListingApi.listAutomaticActions(
                destinationStage, destinationArtifactType, destinationActions);

        // An empty listing leaves the result false.
        for (AutomaticActionMetadata automaticActionMetadata : availableAutomaticActions) {
            if (automaticActionMetadata.getId().equals(this.getAutomaticActionId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public AutomaticActionRuntimeData createPromotionData(ArtifactBase artifact, GovernanceRecord record) {
        // Mirror of createData: a state-bound definition cannot produce promotion data.
        if (isStateData()) {
            throw new UnsupportedOperationException("Can't call method createPromotionData when definition is state data type!");
        }
        return createDataInternal(record);
    }

    @Override
    public AutomaticActionRuntimeData createPromotionData(GovernanceRecord record) {
        if (isStateData()) {
            throw new UnsupportedOperationException("Can't call method createPromotionData when definition is state data type!");
        }
        return createDataInternal(record);
    }

    private AutomaticActionRuntimeData createDataInternal(GovernanceRecord record){
        // The runtime constructor links the record to this definition and, for promotion-bound
        // definitions, takes the record's promotion uuid. The configuration is passed as a new
        // instance rather than this definition's own object.
        AutomaticActionRuntimeData runtimeData = new AutomaticActionRuntimeData(record, this);
        runtimeData.setAutomaticActionId(getAutomaticActionId());
        runtimeData.setAutomaticActionConfiguration(new AutomaticActionConfiguration(getAutomaticActionConfiguration()));
        return runtimeData;
    }
}
