package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleBase;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common base of data defined for a governance state.
 *
 */
public abstract class StateDefinitionData extends LifecycleBase implements Cloneable {
    /**
     * Used only to report clone failures in copyToProcess.
     */
    private static final Log logger = LogFactory.getLog(StateDefinitionData.class);

    /**
     * Entity identifier.
     */
    private Long id;

    /**
     * State that has this data. Entry or exit from this state.
     */
    private GovernanceState state;

    /**
     * Set of artifact type that should consider these data.
     */
    private Set<ArtifactType> artifactTypes = new HashSet<ArtifactType>();

    /**
     * Version of entity.
     */
    private Integer version;

    /**
     * Should this data affect only primary root artifact (true) or all children of that artifact (false).
     */
    private Boolean onlyForPrimaryRoot = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public GovernanceState getState() {
        return state;
    }

    public void setState(GovernanceState state) {
        this.state = state;
    }

    public Set<ArtifactType> getArtifactTypes() {
        return artifactTypes;
    }

    public void setArtifactTypes(Set<ArtifactType> artifactTypes) {
        // Replaces the set reference itself; the previous set is not modified.
        this.artifactTypes = artifactTypes;
    }

    /**
     * Creates RuntimeData entity from current enetity with given ArtifactBase and GovernanceRecord. Result object
     * is intended for StateDefinitionData with flag 'isStateData' set to true.
     *
     * @param artifact Artifact that will be set to runtime data.
     * @param transition GovernanceRecord that will be set to runtime data.
     * @return Created entity.
     */
    public abstract RuntimeData createData(ArtifactBase artifact, GovernanceRecord transition);

    /**
     * Creates RuntimeData entity from current instance of StateDefinitionData. Result object
     * is intended for StateDefinitionData with flag 'isStateData' set to true.
     *
     * @param transition GovernanceRecord that will be set to runtime data.
     * @return Created entity.
     */
    public abstract RuntimeData createData(GovernanceRecord transition);

    /**
     * Creates RuntimeData entity from current enetity with given ArtifactBase and GovernanceRecord. Result object
     * is intended for StateDefinitionData with flag 'isPromotionData' set to true.
     *
     * @param artifact Artifact that will be set to runtime data.
     * @param transition GovernanceRecord that will be set to runtime data.
     * @return Created entity.
     */
    public abstract RuntimeData createPromotionData(ArtifactBase artifact, GovernanceRecord transition);

    /**
     * Creates RuntimeData entity from current instance of StateDefinitionData. Result object
     * is intended for StateDefinitionData with flag 'isPromotionData' set to true.
     *
     *
     * @param transition GovernanceRecord that will be set to runtime data.
     * @return Created entity.
     */
    public abstract RuntimeData createPromotionData(GovernanceRecord transition);

    /**
     * Flag indicating whether this definition will handle state change events.
     *
     * @return Boolean indicating whether this definition is state data.
     */
    public abstract Boolean isStateData();

    /**
     * Flag indicating whether this definition will handle automatic promotion events.
     *
     * @return Boolean indicating whether this definition is promotion data.
     */
    public abstract Boolean isPromotionData();

    /**
     * Version of entity.
     * @return Version of entity.
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * Version of entity.
     * @param version
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Returns true if data should activate only on primary root artifact of action.
     * @return - true if data should activate only on primary root artifact of action. False otherwise.
     */
    public Boolean getOnlyForPrimaryRoot() {
        return onlyForPrimaryRoot;
    }

    /**
     * Set flag that data should activate only on primary root artifact of action.
     * @param onlyForPrimaryRoot - Flag indicating activation of action on primary root of artifact.
     */
    public void setOnlyForPrimaryRoot(Boolean onlyForPrimaryRoot) {
        this.onlyForPrimaryRoot = onlyForPrimaryRoot;
    }

    /**
     * Base method for cloning class.
     * @param cloneData - Entity of same type that was just created.
     */
    protected void cloneBase(StateDefinitionData cloneData) {
        // Copies into a new set, so a clone can clear or change its types (as copyToProcess does)
        // without touching this instance.
        cloneData.setArtifactTypes(new HashSet<ArtifactType>(getArtifactTypes()));
        cloneData.setOnlyForPrimaryRoot(getOnlyForPrimaryRoot());
        // The clone still points at this instance's state until a caller reassigns it.
        cloneData.setState(getState());
    }

    /**
     * Create clone of this entity.
     * @return Cloned element.
     * @throws java.lang.CloneNotSupportedException - When entity is not possible to clone correctly (NotSupported or LazyInitialization)
     */
    @Override
    public abstract Object clone() throws CloneNotSupportedException;

    /**
     * Copies DataStateDefinition to change to destination stage for given artifact type, if there is no such definition in destination stage.
     * @param destinationStage - Category of destination stage.
     * @param destinationArtifactType - Artifact type of destination object.
     */
    public void copyToStage(Category destinationStage, ArtifactType destinationArtifactType) {
        // don't copy if there is no way how to do it - for example because destination stage doesn't exist
        if (!canCopyToProcess(destinationStage, destinationArtifactType)) {
            // Must run first, because the loop below dereferences the destination state without a
            // null check.
            return;
        }

        // don't copy if there is same action with same artifact type in destination stage
        boolean isThereSame = false;
        // Requires this data to have a state, that state to have a process, and the process to
        // contain destinationStage.
        for (StateDefinitionData stateDefinitionData : getState().getProcess().getState(destinationStage).getStateData()) {
            // Counts as a duplicate only if the definition is the same and it already covers the
            // destination artifact type. Once found, the flag stays true.
            isThereSame = isThereSame || stateDefinitionData.isSame(this) && stateDefinitionData.getArtifactTypes().contains(destinationArtifactType);
        }

        if (!isThereSame) {
            copyToProcess(destinationStage, destinationArtifactType);
        }
    }

    /**
     * Adds a clone of this data, restricted to the given artifact type, to the destination stage.
     * @param destinationStage - Category of destination stage.
     * @param destinationArtifactType - Artifact type of destination object.
     */
    protected void copyToProcess(Category destinationStage, ArtifactType destinationArtifactType) {
        try {
            // do clone and then change it
            StateDefinitionData clone = (StateDefinitionData) clone();
            // Drops the types copied by cloneBase, so the copy covers only the destination
            // artifact type.
            clone.getArtifactTypes().clear();
            clone.getArtifactTypes().add(destinationArtifactType);
            // Moves ownership to the destination state. The clone otherwise still references this
            // instance's state.
            clone.setState(getState().getProcess().getState(destinationStage));
            // and add it
            getState().getProcess().getState(destinationStage).getStateData().add(clone);
        } catch (CloneNotSupportedException e) {
            // On failure nothing is added, and the caller gets no signal beyond this log entry.
            logger.warn("Cannot clone stage definition data.", e);
        }
    }

    /**
     * Test for equality without comparing artifact types.
     * @param other - Other DataState (of same type).
     * @return True if it is same.
     */
    protected abstract Boolean isSame(StateDefinitionData other);

    /**
     * Test if data can be copied to other process with given stage and artifact type.
     * @param destinationStage - Category of destination stage.
     * @param destinationArtifactType - Artifact type of destination object.
     * @return True if it can be copied.
     */
    protected abstract boolean canCopyToProcess(Category destinationStage, ArtifactType destinationArtifactType);
}
