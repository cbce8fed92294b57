/*
 * Keeps who is responsible for each stage of a process. Voters are written into the stage's
 * ApprovalStateData, creating one when the stage has none. Read-only principals, read-write
 * principals, the owner and the share event sit in four concurrent maps held only by this
 * instance. Setters store copies, and the set getters return fresh copies, so callers never hold
 * the maps' own sets. Passing null for an owner or a share removes the stage's entry.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.approval.ApprovalStateData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ResponsibilityApi;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.role.Principal;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Voters live in the stage's ApprovalStateData, where approval reads them. The other
 * responsibilities are kept here per stage, keyed by the stage's logical uuid, which stays the same
 * when the stage is saved.
 */
public class ResponsibilityApiImpl implements ResponsibilityApi {

    /**
     * Principal sets are stored as copies made when they are set.
     */
    private final Map<Uuid, Set<Principal>> readOnly = new ConcurrentHashMap<Uuid, Set<Principal>>();
    private final Map<Uuid, Set<Principal>> readWrite = new ConcurrentHashMap<Uuid, Set<Principal>>();
    /**
     * At most one owner per stage; a stage without an entry has none.
     */
    private final Map<Uuid, Principal> owners = new ConcurrentHashMap<Uuid, Principal>();
    /**
     * One event per stage, set through setShare.
     */
    private final Map<Uuid, AutomaticActionEvent> shares = new ConcurrentHashMap<Uuid, AutomaticActionEvent>();

    /**
     * The voters of every approval data of the stage.
     */
    public Set<ApprovalStateDataRecord> getVoters(GovernanceState state) {
        // Voters of several approval data are merged into one set, so equal records appear once.
        Set<ApprovalStateDataRecord> voters = new HashSet<ApprovalStateDataRecord>();
        for (ApprovalStateData approval : LifecycleStore.stateData(state, ApprovalStateData.class)) {
            voters.addAll(approval.getVoters());
        }
        return voters;
    }

    /**
     * Sets the voters on every approval data of the stage. A stage without one gets an approval data
     * for the process's artifact types.
     */
    public void setVoters(Set<ApprovalStateDataRecord> voters, GovernanceState state) {
        // Approval data created below is also added to this list, so the loop after it sets voters
        // on the new one as well.
        List<ApprovalStateData> approvals = LifecycleStore.stateData(state, ApprovalStateData.class);
        if (approvals.isEmpty()) {
            ApprovalStateData approval = new ApprovalStateData();
            approval.setState(state);
            // Without a process, the new approval data keeps no artifact types.
            if (state.getProcess() != null) {
                approval.getArtifactTypes().addAll(state.getProcess().getApplicableTo());
                // The primary artifact type is added on top of the types the process applies to.
                if (state.getProcess().getPrimaryArtifactType() != null) {
                    approval.getArtifactTypes().add(state.getProcess().getPrimaryArtifactType());
                }
            }
            // The new approval data is added to the stage's own state data, where later reads of
            // the stage find it.
            state.getStateData().add(approval);
            approvals.add(approval);
        }
        for (ApprovalStateData approval : approvals) {
            // Each approval data gets its own copy, so they share no set with each other or with
            // the caller.
            approval.setVoters(new HashSet<ApprovalStateDataRecord>(voters));
        }
    }

    public Set<Principal> getPrincipalsWithReadOnlyAccess(GovernanceState state) {
        return principals(readOnly, state);
    }

    public void setPrincipalsWithReadOnlyAccess(Set<Principal> readOnlyPrincipals, GovernanceState state) {
        // A copy is stored, so later changes to the caller's set do not reach the map.
        readOnly.put(state.getBaseUuid(), new HashSet<Principal>(readOnlyPrincipals));
    }

    public Set<Principal> getPrincipalsWithReadWriteAccess(GovernanceState state) {
        return principals(readWrite, state);
    }

    public void setPrincipalsWithReadWriteAccess(Set<Principal> readWritePrincipals, GovernanceState state) {
        readWrite.put(state.getBaseUuid(), new HashSet<Principal>(readWritePrincipals));
    }

    private Set<Principal> principals(Map<Uuid, Set<Principal>> map, GovernanceState state) {
        Set<Principal> principals = map.get(state.getBaseUuid());
        // A stage never set yields an empty set, and a copy is returned every time.
        return principals == null ? new HashSet<Principal>() : new HashSet<Principal>(principals);
    }

    public Principal getPrincipalOwner(GovernanceState state) {
        return owners.get(state.getBaseUuid());
    }

    public void setPrincipalOwner(Principal owner, GovernanceState state) {
        // Null cannot be stored in a ConcurrentHashMap, so null clears the owner and the getter
        // then returns null.
        if (owner == null) {
            owners.remove(state.getBaseUuid());
        } else {
            owners.put(state.getBaseUuid(), owner);
        }
    }

    public void setShare(AutomaticActionEvent when, GovernanceState state) {
        // As for the owner, null clears the entry, and getShare then returns null.
        if (when == null) {
            shares.remove(state.getBaseUuid());
        } else {
            shares.put(state.getBaseUuid(), when);
        }
    }

    public AutomaticActionEvent getShare(GovernanceState state) {
        return shares.get(state.getBaseUuid());
    }
}
