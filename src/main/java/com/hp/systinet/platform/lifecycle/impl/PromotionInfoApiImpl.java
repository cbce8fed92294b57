/*
 * Explains a promotion's end to one artifact in two lookups. First it takes the promotion uuid
 * from the last approval history record of the promotion artifact. Then it reads the artifact's
 * own history record for that promotion, and that record's status decides the answer. A rejection
 * is broken down into problems from the store's failed validations and failed approval data. Each
 * problem wraps the repository artifact it names and reports a fixed type.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionInfoApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblemType;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.systinet.policy.client.model.ResultCode;

/**
 * Explains how the last promotion of the promotion artifact ended for an artifact of its tree.
 */
public class PromotionInfoApiImpl implements PromotionInfoApi {

    @Autowired
    private ApprovalApiImpl approvalApi;
    @Autowired
    private LifecycleStore store;
    @Autowired
    private RepositoryService repositoryService;

    /**
     * The artifact serves as its own promotion artifact, so this answers for the root whose
     * promotion it was.
     */
    public PromotionProblem getCancelledPromotionReason(Uuid artifactUuid) {
        return getCancelledPromotionReason(artifactUuid, artifactUuid);
    }

    public List<PromotionProblem> getFailedPromotionReasons(Uuid artifactUuid) {
        return getFailedPromotionReasons(artifactUuid, artifactUuid);
    }

    /**
     * Null unless that promotion was cancelled.
     */
    public PromotionProblem getCancelledPromotionReason(Uuid artifactUuid, Uuid promotionArtifact) {
        // Null both when the promotion artifact has no recorded promotion and when the artifact
        // has no record of that promotion.
        ApprovalHistoryRecord last = lastApproval(artifactUuid, promotionArtifact);
        // A cancelled rollback counts as a cancellation too, and the problem names the asked
        // artifact itself.
        return last != null && (last.getStatus() == ApprovalStatus.CANCELLED || last.getStatus() == ApprovalStatus.ROLLBACK_CANCELLED)
                ? problem(PromotionProblemType.APPROVAL_CANCELLED, artifactUuid) : null;
    }

    /**
     * For a rejected promotion, the failed validations of the stage in the artifact's tree, and a
     * negative vote; empty for any other end.
     */
    public List<PromotionProblem> getFailedPromotionReasons(Uuid artifactUuid, Uuid promotionArtifact) {
        List<PromotionProblem> problems = new ArrayList<PromotionProblem>();
        ApprovalHistoryRecord last = lastApproval(artifactUuid, promotionArtifact);
        // A rolled-back rejection counts as well; any other status, or no record, returns the
        // empty list before the store is searched.
        if (last == null || (last.getStatus() != ApprovalStatus.REJECTED && last.getStatus() != ApprovalStatus.ROLLBACK_REJECTED)) {
            return problems;
        }
        // Validations are matched by the record's tree root and approved stage, not by promotion
        // uuid. For example, if root R was rejected in stage S and child C has a FAILED validation
        // in S, that yields VALIDATION_FAILED naming C.
        for (ValidationRuntimeData validation : store.findRuntimeData(ValidationRuntimeData.class, data ->
                last.getRootArtifactUuid().equals(data.getGovernanceRecord().getRootArtifactUuid())
                        && last.getApprovedState().equals(data.getState()) && data.getLastValidationStatusAsEnum() == ResultCode.FAILED)) {
            problems.add(problem(PromotionProblemType.VALIDATION_FAILED, validation.getGovernanceRecord().getArtifactUuid()));
        }
        // Approval data is matched by the promotion uuid, and only data whose check failed becomes
        // an APPROVAL_REJECTED naming its own artifact.
        for (ApprovalData approval : store.findRuntimeData(ApprovalData.class, data -> last.getPromotionUuid().equals(data.getPromotionUuid()))) {
            if (approval.checkFailed()) {
                problems.add(problem(PromotionProblemType.APPROVAL_REJECTED, approval.getGovernanceRecord().getArtifactUuid()));
            }
        }
        return problems;
    }

    /**
     * The artifact's history record of the promotion artifact's last promotion.
     */
    private ApprovalHistoryRecord lastApproval(Uuid artifactUuid, Uuid promotionArtifact) {
        // A record without a promotion uuid counts as no promotion.
        ApprovalHistoryRecord last = approvalApi.getLastApprovalHistoryRecord(promotionArtifact);
        // The second lookup makes the status the asked artifact's own, not that of the promotion
        // artifact.
        return last == null || last.getPromotionUuid() == null ? null : approvalApi.getApprovalHistoryRecord(artifactUuid, last.getPromotionUuid());
    }

    private PromotionProblem problem(final PromotionProblemType type, Uuid artifactUuid) {
        // The artifact is loaded without relations, and the anonymous subclass reports the
        // captured type.
        ArtifactBase artifact = repositoryService.getArtifact(artifactUuid, ArtifactPartSelector.NO_RELATIONS);
        return new PromotionProblem(artifact) {
            public PromotionProblemType getType() {
                return type;
            }
        };
    }
}
