/*
 * Declares the query operations for approval workflows. It has two permission checks on a
 * GovernanceRecord and lookups of ApprovalHistoryRecord lists by artifact UUID, by transition and
 * by comment text. It also has generic fetches of runtime data and history records typed by a
 * caller-supplied class, and a map from node UUID to RuntimeData sets for a governance tree.
 */
package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ApprovalApi {

    /**
     * Both permission checks take a GovernanceRecord, unlike the other methods, which take UUIDs,
     * ids or search terms.
     */
    boolean canStartApproval(GovernanceRecord governanceRecord);

    boolean canCancelApprovalRequest(GovernanceRecord governanceRecord);

    List<Pair<ArtifactBase, ApprovalHistoryRecord>> getApprovalHistory(Uuid artifactBaseUuid, ArtifactPartSelector partSelector);

    List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(Uuid artifactBaseUuid);

    List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(Uuid artifactBaseUuid, Category excludeState);

    ApprovalHistoryRecord getLastApprovalHistoryRecord(Uuid artifactBaseUuid);


    <T extends RuntimeData> List<T> getApprovalData(Uuid artifactUuid, Uuid rfaUuid, Class<T> clazz);

    <T extends GovernanceHistoryRecord> T getHistoryData(Long governanceHistoryRecordId, Class<T> clazz);

    /**
     * Get approval history record related to specific transition.
     */
    ApprovalHistoryRecord getApprovalHistoryRecord(Uuid artifactUuid, Uuid promotionUuid);

    /**
     * Get all rfas that contain particular string within comment.
     */
    List<ApprovalHistoryRecord> getApprovalHistoryRecords(String searchedString, Date nearestRfaDate, int maxCount);

    /**
     * Get runtime data of the governance tree under the given root node, keyed by node uuid.
     */
    Map<Uuid, Set<RuntimeData>> getRuntimeDataForGovernanceTree(Uuid rootNodeUuid, Uuid rfaUuid);


}
