package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Queries and voting on approval data. The paginated methods take page, order and Hibernate filter
 * from the caller.
 */
public interface VotingApi {
    List<ApprovalData> findApprovedRequests();

    /**
     * Find pending requests.
     *
     * @return list of approval data that are pending
     */
    List<ApprovalData> findAllPendingRequests();

    /**
     * Returns ApprovalData objects. findPendingRequestsForUserMap takes the same arguments but
     * returns each row as a map.
     */
    PaginatedResult<ApprovalData> findPendingRequestsForUser(
            Pagination pagination, Order ordering, HibernateQueryFilter filter);

    PaginatedResult<Map<String, Object>> findPendingRequestsForUserMap(
            Pagination pagination, Order ordering, HibernateQueryFilter filter);

    /**
     * Records one user's response on the given approval data.
     */
    void vote(ApprovalData approvalData, ApprovalResponse userResponse) ;
    /**
     * Approval data for one artifact and target category, as a list.
     */
    List<ApprovalData> getApprovalData( Uuid artifactUuid, Uuid targetCategory );

    /**
     * Only roles and groups that are in the voting schema can remain in approval response.
     * @param approvalData holds the voting schema
     * @param userResponse user's vote
     */
    void retainOnlyValidGroupsAndRoles(ApprovalData approvalData, ApprovalResponse userResponse);

    PaginatedResult<Map<String,Object>> findMyPendingPromotionRequestsMap(Pagination requestedPagination, Order order, HibernateQueryFilter filter);

    /**
     * @param processName  process name
     * @param currentTime  time of the query
     * @param pageSize     pagination limit
     * @return running promotion governance records
     */
    List<GovernanceRecord> findRunningPromotionRequests(String processName, Date currentTime, int pageSize);

    PaginatedResult<Map<String,Object>> findAllPromotionRequests(Pagination requestedPagination, Order order, HibernateQueryFilter filter);

    /**
     * Both counters take a list of approval data and return a single Integer.
     */
    Integer getRequiredVotes(final List<ApprovalData> approvalData);

    Integer getVoteCount(final List<ApprovalData> approvalData);
}
