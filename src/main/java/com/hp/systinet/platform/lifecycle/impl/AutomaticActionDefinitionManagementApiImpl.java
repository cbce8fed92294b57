/*
 * Adds, replaces and lists the automatic action definitions that a governance stage keeps among
 * its state data. Both changing methods build each definition through add, which attaches it to
 * the stage, and then call save. save stores the whole owning process only when that process has
 * an id; otherwise the change stays on the in-memory stage. Listing reads the stage's state data
 * of the definition class through LifecycleStore.stateData.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionDefinitionManagementApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionDefinitionWrapper;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps automatic actions as AutomaticActionDefinitionData of the stages; a stage of a saved
 * process is saved again with its actions.
 */
public class AutomaticActionDefinitionManagementApiImpl implements AutomaticActionDefinitionManagementApi {

    @Autowired
    private LifecycleStore store;

    public AutomaticActionDefinitionData addAutomaticAction(String automaticActionId, Set<ArtifactType> artifactTypes,
                                                            AutomaticActionConfiguration configuration,
                                                            GovernanceState automaticActionStage) {
        // The definition is attached before save, so the stored process already contains it.
        AutomaticActionDefinitionData action = add(automaticActionId, artifactTypes, configuration, automaticActionStage);
        save(automaticActionStage);
        return action;
    }

    private AutomaticActionDefinitionData add(String automaticActionId, Set<ArtifactType> artifactTypes,
                                              AutomaticActionConfiguration configuration, GovernanceState stage) {
        AutomaticActionDefinitionData action = new AutomaticActionDefinitionData();
        action.setAutomaticActionId(automaticActionId);
        action.setAutomaticActionConfiguration(configuration);
        // The promotion-bound flag is derived from the configuration's event, so the configuration
        // and its event must be non-null.
        action.setIsPromotionBound(configuration.getEvent().isPromotionBoundEvent());
        // The types are copied into a new set because saveOrUpdateAutomaticActions later removes
        // types from this set in place. The caller's set, here sometimes an unmodifiable
        // singleton, is never changed.
        action.setArtifactTypes(new HashSet<ArtifactType>(artifactTypes));
        action.setState(stage);
        // Attaching the definition to the stage's state data is what makes it part of the process
        // that save stores.
        stage.getStateData().add(action);
        return action;
    }

    /**
     * The stage's actions for the type are replaced by the given ones; an action left without
     * types goes.
     */
    public List<AutomaticActionDefinitionData> saveOrUpdateAutomaticActions(List<AutomaticActionDefinitionWrapper> automaticActions,
                                                                            GovernanceState automaticActionStage, ArtifactType artifactType) {
        // The explicit iterator allows removal during the walk. A definition is dropped only when
        // it held the type and has no type left. Example: types {A, B} with A removed leaves {B},
        // so it stays; types {A} becomes empty, so it goes.
        for (Iterator<StateDefinitionData> it = automaticActionStage.getStateData().iterator(); it.hasNext(); ) {
            StateDefinitionData data = it.next();
            if (data instanceof AutomaticActionDefinitionData && data.getArtifactTypes().remove(artifactType)
                    && data.getArtifactTypes().isEmpty()) {
                it.remove();
            }
        }
        List<AutomaticActionDefinitionData> saved = new ArrayList<AutomaticActionDefinitionData>();
        for (AutomaticActionDefinitionWrapper wrapper : automaticActions) {
            // Each wrapper becomes a new definition bound to this type alone, even when an equal
            // one was removed above.
            saved.add(add(wrapper.getAutomaticActionId(), Collections.singleton(artifactType), wrapper.getConfig(),
                    automaticActionStage));
        }
        // One save covers all the removals and additions made above.
        save(automaticActionStage);
        return saved;
    }

    private void save(GovernanceState stage) {
        // A stage without a process, or whose process has no id yet, is not stored.
        if (stage.getProcess() != null && stage.getProcess().getId() != null) {
            store.saveProcess(stage.getProcess());
        }
    }

    public List<AutomaticActionDefinitionData> listAutomaticActions(GovernanceState state) {
        return LifecycleStore.stateData(state, AutomaticActionDefinitionData.class);
    }

    /**
     * The stage's actions for the type, keyed by the name of the event they run on. With delegation
     * required, only actions that reach the whole tree, not the root alone, are listed.
     */
    public Map<String, List<AutomaticActionDefinitionData>> listAutomaticActions(GovernanceState state, ArtifactType artifactType,
                                                                                 boolean delegationRequired) {
        // LinkedHashMap keeps the event keys in the order first met in the stage's data.
        Map<String, List<AutomaticActionDefinitionData>> actions = new LinkedHashMap<String, List<AutomaticActionDefinitionData>>();
        for (AutomaticActionDefinitionData action : listAutomaticActions(state)) {
            // With delegationRequired false, every action of the type is listed.
            if (action.getArtifactTypes().contains(artifactType) && !(delegationRequired && action.getOnlyForPrimaryRoot())) {
                actions.computeIfAbsent(action.getAutomaticActionConfiguration().getEvent().name(),
                        event -> new ArrayList<AutomaticActionDefinitionData>()).add(action);
            }
        }
        return actions;
    }
}
