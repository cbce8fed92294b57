/*
 * Answers approval queries against the lifecycle store: approval history records and the runtime
 * data of requests for approval. Every history lookup goes through approvals, which keeps only
 * ApprovalHistoryRecord entries and sorts them with GovernanceHistoryRecordComparator, so all
 * callers share one ordering. The permission checks combine the governance record, the current
 * user from SecurityContext, the lock state from LifecycleCommonApi and the stage runtime data
 * from PromotionApiImpl.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonApi;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceHistoryRecordComparator;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.auth.SecurityContext;
import com.systinet.uddi.account.util.AccountHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class ApprovalApiImpl implements ApprovalApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private PromotionApiImpl promotionApi;
    @Autowired
    private LifecycleCommonApi lifecycleCommonApi;
    @Autowired
    private RepositoryService repositoryService;

    /**
     * A governed artifact whose tree is not in transition, and whose current stage's runtime data
     * all let a promotion start.
     */
    public boolean canStartApproval(GovernanceRecord governanceRecord) {
        // An ungoverned or locked artifact is refused before any stage data is read.
        if (!governanceRecord.isGoverned() || lifecycleCommonApi.isArtifactLocked(governanceRecord.getArtifactUuid())) {
            return false;
        }
        // A single piece of runtime data whose getCanStartPromotion is false blocks the start.
        // When there is no data at all, the loop does nothing and the answer is true.
        for (RuntimeData data : promotionApi.stageData(governanceRecord)) {
            if (!data.getCanStartPromotion()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The requester and the process's administrator may cancel a running request.
     */
    public boolean canCancelApprovalRequest(GovernanceRecord governanceRecord) {
        String user = SecurityContext.current().getName();
        // The process may be missing from the store, and then only the requester can cancel.
        // Nothing can be cancelled unless the record is in transition. Login names are compared
        // through AccountHelper, not String.equals.
        GovernanceProcess process = store.getProcess(governanceRecord.getProcessId());
        return governanceRecord.getInTransition() && (AccountHelper.equalLoginName(user, governanceRecord.getRequestedBy())
                || process != null && AccountHelper.equalLoginName(user, process.getGovernanceProcessAdministrator()));
    }

    public List<Pair<ArtifactBase, ApprovalHistoryRecord>> getApprovalHistory(Uuid artifactBaseUuid, ArtifactPartSelector partSelector) {
        List<Pair<ArtifactBase, ApprovalHistoryRecord>> history = new ArrayList<Pair<ArtifactBase, ApprovalHistoryRecord>>();
        for (ApprovalHistoryRecord record : getAllApprovalHistoryRecords(artifactBaseUuid)) {
            // The artifact is read from the repository once per record. An artifact with no
            // approval history therefore gives an empty list without any repository read.
            history.add(new Pair<ArtifactBase, ApprovalHistoryRecord>(repositoryService.getArtifact(artifactBaseUuid, partSelector), record));
        }
        return history;
    }

    /**
     * Oldest first.
     */
    public List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(Uuid artifactBaseUuid) {
        return approvals(record -> artifactBaseUuid.equals(record.getArtifactUuid()));
    }

    public List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(Uuid artifactBaseUuid, Category excludeState) {
        // equals is called on excludeState, so it must be non-null; records whose approved state
        // equals it are left out.
        return approvals(record -> artifactBaseUuid.equals(record.getArtifactUuid()) && !excludeState.equals(record.getApprovedState()));
    }

    public ApprovalHistoryRecord getLastApprovalHistoryRecord(Uuid artifactBaseUuid) {
        List<ApprovalHistoryRecord> history = getAllApprovalHistoryRecords(artifactBaseUuid);
        // The last entry of the oldest-first list, which is the newest; null when the artifact has
        // no approvals.
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    List<ApprovalHistoryRecord> approvals(Predicate<ApprovalHistoryRecord> condition) {
        List<ApprovalHistoryRecord> approvals = new ArrayList<ApprovalHistoryRecord>();
        // The store predicate checks the type before casting, so condition is only ever handed
        // ApprovalHistoryRecord instances.
        for (GovernanceHistoryRecord record : store.findHistory(record -> record instanceof ApprovalHistoryRecord
                && condition.test((ApprovalHistoryRecord) record))) {
            approvals.add((ApprovalHistoryRecord) record);
        }
        approvals.sort(new GovernanceHistoryRecordComparator());
        return approvals;
    }

    public <T extends RuntimeData> List<T> getApprovalData(Uuid artifactUuid, Uuid rfaUuid, Class<T> clazz) {
        // Matches on the artifact of each entry's governance record and on its promotion uuid,
        // which serves as the id of the request for approval.
        return store.findRuntimeData(clazz, data -> artifactUuid.equals(data.getGovernanceRecord().getArtifactUuid())
                && rfaUuid.equals(data.getPromotionUuid()));
    }

    public <T extends GovernanceHistoryRecord> T getHistoryData(Long governanceHistoryRecordId, Class<T> clazz) {
        List<GovernanceHistoryRecord> found = store.findHistory(record -> governanceHistoryRecordId.equals(record.getId())
                && clazz.isInstance(record));
        // Both the id and the class must match. The first hit is cast to the class, and null is
        // returned when nothing is found.
        return found.isEmpty() ? null : clazz.cast(found.get(0));
    }

    public ApprovalHistoryRecord getApprovalHistoryRecord(Uuid artifactUuid, Uuid promotionUuid) {
        List<ApprovalHistoryRecord> found = approvals(record -> artifactUuid.equals(record.getArtifactUuid())
                && promotionUuid.equals(record.getPromotionUuid()));
        // After the shared sort, the first match is the oldest record for that artifact and
        // promotion.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Those whose description holds the text, the ones started nearest the date first.
     */
    public List<ApprovalHistoryRecord> getApprovalHistoryRecords(String searchedString, Date nearestRfaDate, int maxCount) {
        // Records without a description are skipped. An empty search string matches every
        // described record, because contains of an empty string is true.
        List<ApprovalHistoryRecord> found = approvals(record -> record.getApprovalDescription() != null
                && record.getApprovalDescription().contains(searchedString));
        // Sorts by distance in milliseconds from the date, in either direction. Example: with the
        // date at 10:00, records started at 9:58 and 10:05 give 120000 and 300000, so 9:58 comes
        // first. Every record must have a start date.
        found.sort(Comparator.comparingLong(record -> Math.abs(record.getApprovalStarted().getTime() - nearestRfaDate.getTime())));
        // A maxCount above the size returns all matches, and a negative one makes subList throw.
        // The result is a view of the sorted list.
        return found.subList(0, Math.min(maxCount, found.size()));
    }

    /**
     * The runtime data of the request for approval, keyed by the tree's nodes that have some.
     */
    public Map<Uuid, Set<RuntimeData>> getRuntimeDataForGovernanceTree(Uuid rootNodeUuid, Uuid rfaUuid) {
        // Nodes of the tree with no matching runtime data get no key at all.
        Map<Uuid, Set<RuntimeData>> byNode = new HashMap<Uuid, Set<RuntimeData>>();
        for (RuntimeData data : store.findRuntimeData(RuntimeData.class, data -> rfaUuid.equals(data.getPromotionUuid())
                && rootNodeUuid.equals(data.getGovernanceRecord().getRootArtifactUuid()))) {
            // Entries are grouped by the artifact uuid of their own record; computeIfAbsent
            // creates the set the first time a node is seen.
            byNode.computeIfAbsent(data.getGovernanceRecord().getArtifactUuid(), node -> new HashSet<RuntimeData>()).add(data);
        }
        return byNode;
    }
}
