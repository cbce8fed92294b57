package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.ui_api.HistoryRecordItem;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleDetail;
import com.hp.systinet.platform.lifecycle.ui_api.StageData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface GovernanceApi {

	/**
	 * Returns all Governance Records belonging to tree defined by
	 * <code>rootUuid</code> and which has not been deleted in flat list.
	 * 
	 * <p>
	 * This method should be used in case you are confident that result list is
	 * not big.
	 * 
	 * @param rootUuid
	 * @return flat list of Governance Records
	 */
	List<GovernanceRecord> getGovernanceFlatForest(Uuid rootUuid);

	/**
	 * Returns Governance Record of artifact specified by
	 * <code>artifactUuid</code>.
	 * 
	 * @param artifactUuid
	 * @return governance record for given Uuid
	 */
	GovernanceRecord getGovernanceRecord(Uuid artifactUuid);

	/**
	 * Returns all Governance Records belonging to tree defined by <code>rootUuid</code>
	 * which has not been deleted.
	 * 
	 * The difference between {@link #getGovernanceFlatForest(Uuid)} and this
	 * method is actually in the implementation of the functionality. The
	 * performance will be much better in case the result set will be quite big
	 * (we are talking about hundreds, thousands of artifacts). In average case,
	 * both methods should be similar to each other.
	 * 
	 * @param rootUuid
	 * @return set of Governance Records
	 */
	Set<GovernanceRecord> getGovernanceRecordsForTreeByRoot(Uuid rootUuid);

	/**
	 * Returns all Governance Records belonging to tree containing given artifact,
	 * which has not been deleted.
	 *
	 * @param artifactUuid
	 * @return set of Governance Records
	 */
	Set<GovernanceRecord> getGovernanceRecordsForTreeByArtifact(Uuid artifactUuid);
	
	/**
	 * Saves the {@link RuntimeData} into the database.
	 * @param runtimeData
	 */
	void saveOrUpdateGovernanceData(RuntimeData runtimeData);

	/**
	 * Returns all {@link GovernanceTreeRecord}s belonging to tree defined by <code>rootUuid</code>
	 * and which has not been deleted.
	 * 
	 * All records are sorted by level of deepness from given <code>rootUuid</code>
	 * and all children are sorted by uuid.
	 * 
	 * Approved records will have set SubprocessRecords after calling this method (a set is empty in case there is no sub process).
	 * 
	 * @param rootUuid
	 * @param includeHistory
	 * @return sorted forest
	 */
	List<GovernanceTreeRecord> getGovernanceForest(Uuid rootUuid, boolean includeHistory);

	/**
	 * Query governance data for the given approval history record. The returning list contains also supprocess governance data.
	 * @param lastStage
	 * @param includeRoot
	 * @param subProcess
	 * @return governance forest
	 */
	List<GovernanceTreeRecord> getGovernanceForest(ApprovalHistoryRecord lastStage, boolean includeRoot, boolean subProcess);

	/**
	 * Searches the corresponding artifact uuid in the "flat forest" list.
	 * @param forest
	 * @param artifactUuid
	 * @return GovernanceTreeRecord or <code>null</code> if not found.
	 */
	public GovernanceTreeRecord findArtifactInForest(List<GovernanceTreeRecord> forest, Uuid artifactUuid);

	/**
	 * Retuns GovernanceRecords for given Uuids.
	 * 
	 * In case Uuid is not valid, or the GovernanceRecord has been deleted, null
	 * is returned instead of GovernanceRecord.
	 * 
	 * @param uuids
	 *            - list of UUIDs
	 * @return - list of GovernanceRecords [may contain nulls]
	 * @throws LifecycleException
	 */
	List<GovernanceRecord> getGovernanceRecords(List<Uuid> uuids) throws LifecycleException;

	/**
	 * 
	 * @param artifactUuid
	 * @return {@link RuntimeData}
	 */
	List<RuntimeData> getRuntimeData(Uuid artifactUuid);
	
	<T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Category category, Class<T> runtimeDataClass);

	/**
	 * This is a separate method from getRuntimeData(Uuid) with the same parameter; do not assume
	 * both return the same records.
	 */
	List<RuntimeData> getAllRuntimeData(Uuid artifactUuid);
	
	/**
	 * 
	 * @param artifactUuid
	 * @return List of {@link GovernanceHistoryRecord}
	 */
	List<GovernanceHistoryRecord> getHistoryData(Uuid artifactUuid);

	<T extends RuntimeData> T getRuntimeDataEntity(Uuid uuid, Class<T> runtimeDataClass);

	/**
	 * Looks up one history record by its own uuid, unlike getHistoryData, which takes an artifact
	 * uuid and returns a list.
	 */
	GovernanceHistoryRecord getHistoryDataEntity(Uuid uuid);

    /**
     * Returns all stages a given artifact has visited.
     * @param artifactUuid Artifact to search for
     * @return List of stages
     */
    @NotNull
    List<StageData> getVisitedStages(@NotNull Uuid artifactUuid);

    /**
     * Returns all stages from last revisions changes revision to the given one for a given artifact .
     * @param artifactUuid Artifact to search for
     * @return List of stages
     */
    @NotNull
    List<StageData> getRevisionStages(@NotNull Uuid artifactUuid, Integer revision);

    /**
     * Create new lifecycle stage from given name.
     * @param name Name of the stage
     * @return Category of the created stage
     */
    Category addLifecycleStage(@NotNull String name);

    /**
     *
     * @param name Name of the stage to return
     * @return Category of the found stage
     */
    Category getLifecycleStage(@NotNull String name);

	/**
	 * 
	 * @param governanceId
	 * @return LifecycleDetail for given governance record Id or a new LifecycleDetail in case there is none
	 */
	@NotNull
	LifecycleDetail getLifecycleDetail(@NotNull Long governanceId);

    /**
     * Overload keyed by artifact uuid instead of governance record id; like the Long overload, it
     * never returns null.
     */
    @NotNull
    LifecycleDetail getLifecycleDetail(@NotNull Uuid artifact);

	/**
	 * 
	 * @param governanceId
	 * @return true in case validation is running for given governance record Id
	 */
	boolean isValidationRunning(@NotNull List<Long> governanceId);
	
	/**
	 *
	 * @param pagination
	 * @param sorting
	 * @param filter
	 * @return paginated governed artifacts
	 */
	PaginatedResult<Map<String, Object>> findMyGovernedArtifacts(Pagination pagination, Order sorting,
                                                                 HibernateQueryFilter filter);

	/**
	 * 
	 * @param pagination
	 * @param sorting
	 * @param filter
	 * @param id process id
	 * @return paginated governed artifacts of the process
	 */
	PaginatedResult<Map<String, Object>> findGovernedArtifactsForProcess(Pagination pagination, Order sorting,
			HibernateQueryFilter filter, Long id);
	
	/**
	 * Returns set of all artifact Uuid searching the whole tree defined by <code>rootUuid</code>
	 * hierarchy and each subprocess separatelly (if it contains).
	 * 
	 * This method returns rather Uuids, instead of GovernanceRecords (as movides getGovernanceRecordsForTreeByArtifact method),
	 * as we are more focused on the performance when using this method than to method getGovernanceRecordsForTreeByArtifact.
	 * 
	 * There are no common properties in both entities, so merging of GovernanceHistoryRecord with GovernanceRecord is not possible.
	 * 
	 * @param rootUuid
	 * @return set of Uuids
	 */
	Set<Uuid> getArtifactUuidsForTree(Uuid rootUuid);

	/**
	 * Returns all records belonging to the history for given <code>artifactUuid</code>
	 * order by pRange column. Approved records will have set sub process RuntimeData
	 * after calling this method (a set is empty if no sub process is saved).
	 * 
	 * @param artifactUuid
	 * @return list of history record items
	 */
	@NotNull
	List<HistoryRecordItem> getHistoryRecordItems(@NotNull Uuid artifactUuid);
	
	/**
	 * Returns all RuntimeData form database for specific <code>artifactUuid</code> and <code>stageUuid</code>
	 * @param artifactUuid
	 * @param stageUuid
	 * @return List of {@link RuntimeData}
	 */
	<T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Uuid stageUuid, Class<T> type);

	/**
	 * @param governanceRecord  
	 * 
	 * Returns actually promoted stage Uuid.
	 * @return Uuid of current promoted stage.
	 */
	Uuid getCurrentPromotionUuid(GovernanceRecord governanceRecord);

	/**
	 * Migrate LFCStatus to the new Lifecycle Stages.
	 * 
	 * @param historyRecords
	 */
	void migrateLFCStatus(GovernanceRecord parentRecord, List<GovernanceHistoryRecord> historyRecords);
	
    /**
	 * Move artifact to new parent. If the artifact under GovernanceRecord doesn't have a parent,
	 * then do nothing.
	 * 
	 * @param childUuid
	 * @param parentUuid
	 * @return true if the parent changed
	 */
	boolean changeParent(Uuid childUuid, Uuid parentUuid);
	
	/**
	 * Queries PromotionCategory to select promoted category for all given artifact uuids.
	 * Category is promoted if PromotionCategory row exists and status isn't setup to PROMOTION_STATUS_FAILED.
	 * <p>
	 * Status of PromotionCategory means:
	 *    PROMOTION_STATUS_INITIATED - promotion is running
	 *    PROMOTION_STATUS_DONE - promotion succesfully finished and promoted category was applied to artifact
	 *    PROMOTION_STATUS_PENDING - promotion is waiting for approval
	 *    PROMOTION_STATUS_FAILED - the promotion rejected somewhere or failed on error while promotion category is blocked from being applied
	 * </p><p>
	 * We are looking for matching PromotionCategory rows in the list. For performance reason, we return directly map:
	 * <pre>
	 * 	   Uuid = artifact uuid using which the PromotionCategory row belongs to
	 * 	   Pari<Category, Category> = a pair of both stages
	 * 	      left = promotedStage (current stage, where artifact is promoted)
	 * 	      right = approvedStage (last approved stage to which artifact is scoped by)
	 * </pre>
	 * </p>
	 * 
	 * Be aware the approvedStage might be null, in case there is no approved stage saved.
	 * 
	 * @param artifactUuids
	 * @return map of (approved, current) promoted stages (current may be null)
	 */
	Map<Uuid, Pair<Category, Category>> getCurrentAndLastApprovedStageForArtifacts(List<Uuid> artifactUuids);
    	
}
