/*
 * Implements voting on the ApprovalData kept in LifecycleStore. Every query filters all runtime
 * data of that type with a predicate, and isPending defines a pending request as one whose record
 * is in transition with the same promotion uuid as the data. vote checks the request and the
 * voter, trims the response to the voting schema, stores it, and then lets ManageApprovalApi fail
 * or approve the record. The listings cut their data with LifecycleStore.page, using row to
 * describe each request, and rows turns a page of data into a page of those property maps with the
 * same total count.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.auth.SecurityContext;
import com.systinet.uddi.account.util.AccountHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Votes on approval data. A request is pending while its record is in transition with the
 * request's promotion.
 */
public class VotingApiImpl implements VotingApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private ManageApprovalApi manageApprovalApi;
    @Autowired
    private ApprovalApiImpl approvalApi;
    @Autowired
    private RepositoryService repositoryService;

    public List<ApprovalData> findApprovedRequests() {
        Set<Uuid> approved = new HashSet<Uuid>();
        // Collects the promotion uuids of APPROVED history records; data of a promotion that was
        // only cancelled or rejected is left out.
        for (ApprovalHistoryRecord record : approvalApi.approvals(record -> record.getStatus() == ApprovalStatus.APPROVED)) {
            approved.add(record.getPromotionUuid());
        }
        return store.findRuntimeData(ApprovalData.class, data -> approved.contains(data.getPromotionUuid()));
    }

    public List<ApprovalData> findAllPendingRequests() {
        return store.findRuntimeData(ApprovalData.class, VotingApiImpl::isPending);
    }

    private static boolean isPending(ApprovalData data) {
        GovernanceRecord record = data.getGovernanceRecord();
        // The equality ties the data to the record's current promotion: after a cancel and a new
        // request the old data stops being pending, which is why votes on it are refused. The null
        // check keeps data without a promotion from matching.
        return record.getInTransition() && data.getPromotionUuid() != null && data.getPromotionUuid().equals(record.getPromotionUuid());
    }

    /**
     * The pending requests the current user may vote on.
     */
    public PaginatedResult<ApprovalData> findPendingRequestsForUser(Pagination pagination, Order ordering, HibernateQueryFilter filter) {
        List<ApprovalData> pending = findAllPendingRequests();
        // removeIf changes the list returned by findAllPendingRequests, so that list must be
        // modifiable; canUserVote takes no user, and the tests switch voters by logging in.
        pending.removeIf(data -> !data.canUserVote());
        return LifecycleStore.page(pending, this::row, filter, ordering, pagination);
    }

    public PaginatedResult<Map<String, Object>> findPendingRequestsForUserMap(Pagination pagination, Order ordering,
                                                                              HibernateQueryFilter filter) {
        // row runs twice for each request on the page, once inside page and again in rows, and
        // each run reads the artifact from the repository.
        return rows(findPendingRequestsForUser(pagination, ordering, filter));
    }

    /**
     * The data must be pending, and the approver the current user and a voter who has not voted
     * yet. Only the groups and roles of the voting schema stay in the response. A negative vote
     * fails the approval; enough votes approve it.
     */
    public void vote(ApprovalData approvalData, ApprovalResponse userResponse) {
        // Every failed check throws the same exception, whose message carries the current user's
        // name and the artifact uuid, so the message does not tell which check failed.
        if (!isPending(approvalData) || !approvalData.canUserVote() || !approvalData.checkApprover(userResponse)) {
            throw new LifecycleIllegalAccessException(new L10nLifecycle("vote_not_allowed",
                    new Object[]{SecurityContext.current().getName(), approvalData.getGovernanceRecord().getArtifactUuid()}));
        }
        // Trimming before the add means the stored response keeps only group and role names that
        // the voters list; a group the user merely belongs to is dropped.
        retainOnlyValidGroupsAndRoles(approvalData, userResponse);
        approvalData.getResponses().add(userResponse);
        // The flag is computed after the new response is added and is saved before
        // ManageApprovalApi acts. When checkFailed and the flag both hold, the record fails,
        // because failure is tested first.
        approvalData.setCanPromote(approvalData.updateCanTransfer());
        store.saveRuntimeData(approvalData);
        if (approvalData.checkFailed()) {
            manageApprovalApi.approvalFailed(approvalData.getGovernanceRecord());
        } else if (approvalData.getCanPromote()) {
            manageApprovalApi.approve(approvalData.getGovernanceRecord());
        }
    }

    /**
     * The target category is the approval definition the data was built from.
     */
    public List<ApprovalData> getApprovalData(Uuid artifactUuid, Uuid targetCategory) {
        // Both arguments must be non-null, as equals is called on them.
        return store.findRuntimeData(ApprovalData.class, data -> artifactUuid.equals(data.getGovernanceRecord().getArtifactUuid())
                && targetCategory.equals(data.getStageDataUuid()));
    }

    /**
     * For example, voters user bob, group qa and role architect, with a response listing groups qa
     * and finance, leave the response's groups as qa; user voters add to neither set. The
     * response's name sets must be modifiable.
     */
    public void retainOnlyValidGroupsAndRoles(ApprovalData approvalData, ApprovalResponse userResponse) {
        Set<String> groups = new HashSet<String>();
        Set<String> roles = new HashSet<String>();
        for (ApprovalStateDataRecord voter : approvalData.getVoters()) {
            if (voter instanceof ApprovalStateDataRecordGroup) {
                groups.add(voter.getName());
            } else if (voter instanceof ApprovalStateDataRecordRole) {
                roles.add(voter.getName());
            }
        }
        userResponse.getGroupNames().retainAll(groups);
        userResponse.getRoleNames().retainAll(roles);
    }

    public PaginatedResult<Map<String, Object>> findMyPendingPromotionRequestsMap(Pagination requestedPagination, Order order,
                                                                                  HibernateQueryFilter filter) {
        String user = SecurityContext.current().getName();
        List<ApprovalData> mine = findAllPendingRequests();
        // Keeps only the requests whose requestedBy matches the current login name as
        // AccountHelper.equalLoginName compares them.
        mine.removeIf(data -> !AccountHelper.equalLoginName(user, data.getGovernanceRecord().getRequestedBy()));
        return rows(LifecycleStore.page(mine, this::row, filter, order, requestedPagination));
    }

    /**
     * Records of the named process in transition since before the time, at most a page of them.
     */
    public List<GovernanceRecord> findRunningPromotionRequests(String processName, Date currentTime, int pageSize) {
        // A record counts only when promotionStarted is set and strictly earlier than currentTime;
        // the process is looked up by id for each such record.
        List<GovernanceRecord> running = store.findRecords(record -> record.getInTransition()
                && record.getPromotionStarted() != null && record.getPromotionStarted().before(currentTime)
                && processName.equals(store.getProcess(record.getProcessId()).getName()));
        // Returns a view of the first pageSize records in findRecords order; pageSize 0 gives an
        // empty list, and a negative pageSize makes subList throw.
        return running.subList(0, Math.min(pageSize, running.size()));
    }

    public PaginatedResult<Map<String, Object>> findAllPromotionRequests(Pagination requestedPagination, Order order,
                                                                         HibernateQueryFilter filter) {
        // Lists every approval data, pending or not; the row's pending and requestedBy values tell
        // them apart.
        return rows(LifecycleStore.page(store.findRuntimeData(ApprovalData.class, data -> true), this::row, filter, order,
                requestedPagination));
    }

    /**
     * An empty list gives 0, and data listed twice counts twice, so two entries of one data
     * requiring 2 votes give 4.
     */
    public Integer getRequiredVotes(List<ApprovalData> approvalData) {
        int required = 0;
        for (ApprovalData data : approvalData) {
            required += data.getRequiredVotes();
        }
        return required;
    }

    /**
     * The vote count is the number of stored responses, whatever they say.
     */
    public Integer getVoteCount(List<ApprovalData> approvalData) {
        int votes = 0;
        for (ApprovalData data : approvalData) {
            votes += data.getResponses().size();
        }
        return votes;
    }

    private PaginatedResult<Map<String, Object>> rows(PaginatedResult<ApprovalData> page) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (ApprovalData data : page.getResult()) {
            rows.add(row(data));
        }
        return new PaginatedResult<Map<String, Object>>(rows, page.getTotalCount());
    }

    /**
     * Properties of a request: uuid, promotionUuid, artifactUuid, artifactName, stage, requestedBy
     * (while pending), pending, requiredVotes, votes.
     */
    private Map<String, Object> row(ApprovalData data) {
        GovernanceRecord record = data.getGovernanceRecord();
        // NO_RELATIONS fetches the artifact without its relations; a null artifact leaves
        // artifactName null.
        ArtifactBase artifact = repositoryService.getArtifact(record.getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS);
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("uuid", data.getBaseUuid());
        row.put("promotionUuid", data.getPromotionUuid());
        row.put("artifactUuid", record.getArtifactUuid());
        row.put("artifactName", artifact == null ? null : artifact.get_name());
        row.put("stage", data.getState().getVal());
        row.put("pending", isPending(data));
        row.put("requestedBy", isPending(data) ? record.getRequestedBy() : null);
        row.put("requiredVotes", data.getRequiredVotes());
        row.put("votes", data.getResponses().size());
        return row;
    }
}
