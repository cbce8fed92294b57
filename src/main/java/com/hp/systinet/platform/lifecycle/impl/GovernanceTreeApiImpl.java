package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonApi;
import com.hp.systinet.platform.lifecycle.governance.tree.GovernanceTreeApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Changes the shape of governance trees. A record's parent is the artifact above it; joining and
 * splitting move whole subtrees, which then enter the stage of the tree they come to.
 */
public class GovernanceTreeApiImpl implements GovernanceTreeApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private ProcessApi processApi;
    @Autowired
    private PromotionApiImpl promotionApi;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private LifecycleCommonApi lifecycleCommonApi;

    /**
     * The subtree becomes a tree of its own in the new process, entering its initial stage; its
     * root keeps its parent, which makes it a subprocess of the old tree.
     */
    public boolean splitGovernanceTree(Uuid artifactUuid, GovernanceRecord actualGovernanceRecord, GovernanceProcess newGovernanceProcess) {
        ArtifactBase artifact = repositoryService.getArtifact(artifactUuid, ArtifactPartSelector.NO_RELATIONS);
        if (actualGovernanceRecord == null || actualGovernanceRecord.isRoot() || actualGovernanceRecord.getInTransition()
                || artifact == null || !processApi.isProcessApplicableTo(newGovernanceProcess, artifact)
                || newGovernanceProcess.getInitialState() == null) {
            return false;
        }
        for (GovernanceRecord member : store.findSubtree(actualGovernanceRecord)) {
            member.setRootArtifactUuid(artifactUuid);
            member.setProcessId(newGovernanceProcess.getId());
            store.saveRecord(member);
        }
        promotionApi.saveProcessHistory(actualGovernanceRecord, newGovernanceProcess);
        promotionApi.enterStage(actualGovernanceRecord, newGovernanceProcess.getInitialStateCategory(), true);
        return true;
    }

    /**
     * The artifact, with its tree when it heads one, goes under the parent, into the parent's
     * tree, process and stage; a change of process leaves a process history record. An ungoverned
     * artifact is governed so. Neither tree may be in transition.
     */
    public boolean joinGovernanceTree(Uuid artifactUuid, Uuid parentArtifactUuid) {
        GovernanceRecord parent = store.getRecord(parentArtifactUuid);
        GovernanceRecord record = store.getRecord(artifactUuid);
        if (parent == null || !parent.isGoverned() || repositoryService.getArtifact(artifactUuid, ArtifactPartSelector.NO_RELATIONS) == null
                || lifecycleCommonApi.isArtifactLocked(parentArtifactUuid)
                || record != null && (!record.isRoot() || record.getInTransition() || store.findTree(artifactUuid).contains(parent))) {
            return false;
        }
        List<GovernanceRecord> joining = record == null ? new ArrayList<GovernanceRecord>() : store.findTree(artifactUuid);
        if (record == null) {
            record = new GovernanceRecord();
            record.setArtifactUuid(artifactUuid);
            joining.add(record);
        }
        record.setParentArtifactUuid(parentArtifactUuid);
        GovernanceRecord root = store.getRecord(parent.getRootArtifactUuid());
        if (record.getProcessId() != null && !root.getProcessId().equals(record.getProcessId())) {
            record.setRootArtifactUuid(root.getArtifactUuid());
            promotionApi.saveProcessHistory(record, store.getProcess(root.getProcessId()));
        }
        for (GovernanceRecord member : joining) {
            member.setRootArtifactUuid(root.getArtifactUuid());
            member.setProcessId(root.getProcessId());
            store.saveRecord(member);
            promotionApi.enterStage(member, root.getState(), true);
        }
        return true;
    }

    /**
     * The parent becomes the first of the given artifacts in the artifact's tree and not below
     * it, the present parent first.
     */
    public boolean rejoinArtifactAlongRelations(Uuid artifactUuid, Set<Uuid> parentArtifactUuids) {
        GovernanceRecord record = store.getRecord(artifactUuid);
        if (record == null || record.isRoot()) {
            return false;
        }
        List<Uuid> candidates = new ArrayList<Uuid>(parentArtifactUuids);
        if (candidates.remove(record.getParentArtifactUuid())) {
            candidates.add(0, record.getParentArtifactUuid());
        }
        Set<Uuid> below = uuids(store.findSubtree(record));
        for (Uuid candidate : candidates) {
            GovernanceRecord parent = store.getRecord(candidate);
            if (parent != null && parent.getRootArtifactUuid().equals(record.getRootArtifactUuid()) && !below.contains(candidate)) {
                record.setParentArtifactUuid(candidate);
                store.saveRecord(record);
                return true;
            }
        }
        return false;
    }

    /**
     * Records of the tree whose parent is gone (or never was) are put under its top; a filter, when
     * given, limits them.
     */
    public Set<Uuid> rejoinSubtree(Uuid artifactUuid, Set<Uuid> relatedArtifactsFilter) {
        Set<Uuid> rejoined = new LinkedHashSet<Uuid>();
        GovernanceRecord top = store.getRecord(artifactUuid);
        if (top == null) {
            return rejoined;
        }
        for (GovernanceRecord member : store.findTree(top.getRootArtifactUuid())) {
            if (!member.isRoot() && member != top && (member.getParentArtifactUuid() == null
                    || store.getRecord(member.getParentArtifactUuid()) == null)
                    && (relatedArtifactsFilter == null || relatedArtifactsFilter.contains(member.getArtifactUuid()))) {
                member.setParentArtifactUuid(artifactUuid);
                store.saveRecord(member);
                rejoined.add(member.getArtifactUuid());
            }
        }
        return rejoined;
    }

    /**
     * Changed when an artifact of the tree has a revision above its last approved one, or the
     * tree's artifacts differ from those of its last approval.
     */
    public boolean hasTreeChangedSinceLastApprove(Uuid artifactUuid) {
        List<GovernanceRecord> tree = store.findTree(artifactUuid);
        for (GovernanceRecord member : tree) {
            ArtifactBase artifact = repositoryService.getArtifact(member.getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS);
            if (artifact != null && artifact.get_revision() > member.getLastApprovedRevision()) {
                return true;
            }
        }
        ApprovalHistoryRecord last = null;
        for (GovernanceHistoryRecord history : store.findHistory(history -> history instanceof ApprovalHistoryRecord
                && artifactUuid.equals(history.getArtifactUuid()) && ((ApprovalHistoryRecord) history).getStatus() == ApprovalStatus.APPROVED)) {
            last = (ApprovalHistoryRecord) history;
        }
        final Uuid promotion = last == null ? null : last.getPromotionUuid();
        Set<Uuid> approved = new HashSet<Uuid>();
        for (GovernanceHistoryRecord history : store.findHistory(history -> history instanceof ApprovalHistoryRecord
                && promotion != null && promotion.equals(((ApprovalHistoryRecord) history).getPromotionUuid()))) {
            approved.add(history.getArtifactUuid());
        }
        return last != null && !approved.equals(uuids(tree));
    }

    private static Set<Uuid> uuids(List<GovernanceRecord> records) {
        Set<Uuid> uuids = new HashSet<Uuid>();
        for (GovernanceRecord record : records) {
            uuids.add(record.getArtifactUuid());
        }
        return uuids;
    }
}
