package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * addAutomaticAction stores one action for many artifact types. saveOrUpdateAutomaticActions
 * stores many actions for one type. The one-argument listAutomaticActions filters by state and
 * returns a flat list. The three-argument form also takes an artifact type and a delegation flag,
 * and it groups the results in a map keyed by string.
 */
public interface AutomaticActionDefinitionManagementApi {

    /**
     * Saves an automatic action definition for given artifact types and governance state.
     *
     * @param automaticActionId    unique id of the automatic action.
     * @param artifactTypes        set of artifact types in which the action should be triggered.
     * @param configuration        configuration of the automatic action.
     * @param automaticActionStage GovernanceState in which the action should be configured.
     * @return the created automatic action definition
     */
    AutomaticActionDefinitionData addAutomaticAction(String automaticActionId, Set<ArtifactType> artifactTypes,
                                                     AutomaticActionConfiguration configuration, GovernanceState automaticActionStage);

    /**
     * Save/update complete automatic action metadata.
     *
     * @param automaticActions     List of automatic action ids with their configurations.
     * @param automaticActionStage States with events.
     * @param artifactType         Artifact type it is assigned for.
     * @return List of saved automatic action definitions.
     */
    List<AutomaticActionDefinitionData> saveOrUpdateAutomaticActions(List<AutomaticActionDefinitionWrapper> automaticActions,
                                                                     GovernanceState automaticActionStage, ArtifactType artifactType);

    /**
     * Returns a List of AutomaticActionDefinitionData filtered by a particular state
     */
    public List<AutomaticActionDefinitionData> listAutomaticActions(GovernanceState state);

    /**
     * Returns a Map of List's of AutomaticActionDefinitionData filtered by particular state and ArtifactType
     */
    public Map<String, List<AutomaticActionDefinitionData>> listAutomaticActions(GovernanceState state, ArtifactType artifactType,
                                                                                 boolean delegationRequired);
}
