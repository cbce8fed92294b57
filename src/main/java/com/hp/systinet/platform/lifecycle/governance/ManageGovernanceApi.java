package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.List;

/**
 * Write side of governance. It creates governance records, deletes them with their subtrees, saves
 * records and history records, and controls default governance. governArtifact is allowed only for
 * an artifact that is not already governed. The second overload takes an already loaded artifact
 * and process, so nothing is looked up by id. The batch methods return one GovernanceResult per
 * input uuid, and the list from ungovernArtifactsWithSubtree may contain nulls. Deleting a tree
 * also deletes its template record. defaultGovernanceWithResult re-evaluates on every call whether
 * default governance applies, with nothing cached. Either it governs or ignores each artifact in
 * the tree, including subprocess trees, or it records that the tree was skipped.
 * skipDefaultGovernance declares no exception, but allowDefaultGovernance declares
 * LifecycleException.
 */
public interface ManageGovernanceApi {

	/**
	 * Creates {@link GovernanceRecord} for given artifact's UUID and
	 * {@link GovernanceProcess} id.
	 * Will only by possible if artifactId is not already governed.
	 *
	 * @param artifactUuid
	 * @param processId
	 * @return newly created governance record
	 * @throws LifecycleException 
	 */
	GovernanceRecord governArtifact(Uuid artifactUuid, Long processId) throws LifecycleException;

	/**
	 * The same as above, but with artifact pre-loaded and governance proscess loaded
	 *
	 * @param artifactBase
	 * @param governanceProcess
	 * @return newly created governance record
	 * @throws LifecycleException 
	 */
	GovernanceRecord governArtifact(ArtifactBase artifactBase, GovernanceProcess governanceProcess) throws LifecycleException;

	/**
	 * Deletes {@link GovernanceRecord} for given UUID specified by
	 * <code>artifactUuid</code> along with all related data from all
	 * related tables. Template record is deleted as well (UUID points,
	 * ValidFromTo is not equal 9999).
	 * 
	 * @param artifactUuid
	 *            identifier of the artifact whose {@link GovernanceRecord} should be deleted
	 */
	void ungovernArtifactWithSubtree(Uuid artifactUuid);

	/**
	 * Saves or updates given {@link GovernanceRecord}.
	 * 
	 * @param governanceRecord
	 *            {@link GovernanceRecord}
	 */
	void saveOrUpdateGovernanceRecord(GovernanceRecord governanceRecord);

	/**
	 * Saves or updates given {@link GovernanceHistoryRecord}.
	 * 
	 * @param historyRecord
	 */
	void saveOrUpdateGovernanceHistoryRecord(GovernanceHistoryRecord historyRecord);
	

	/**
	 * @param rootUuid - UUID of the artifact which should be skipped	
	 */
	void skipDefaultGovernance(Uuid rootUuid);


	/**
	 * @param rootUuid UUID of the artifact which default governance should be allowed
	 */
	void allowDefaultGovernance(Uuid rootUuid) throws LifecycleException;
        /**
         * Creates {@link GovernanceRecord}s for given artifact's UUIDs.
         * Will only by possible if artifactId is not already governed.
         *
         * @param artifactUuids - List of UUIDs
         * @return - list of governance results
         * @throws LifecycleException
         */
	List<GovernanceResult> governArtifacts(List<Uuid> artifactUuids);
		
	/**
	 * Whether default governance should be applied to given root artifact is processed each time the method is called (no cache).
	 * If so, the default governance is applied on the tree.
	 * Each artifact in the tree is either governed or ignored.
	 * Includes related subprocesses (sub trees with different process, for each governed artifact in main tree one subprocess),
	 * the governance process be skipped (if processUuid is set to null) or the skipping information is saved for later purpose.
	 *
	 * @param artifactUuid - UUID of the artifact which shoud be governed (default governance)
	 * @return   result information
	 */
	GovernanceResult defaultGovernanceWithResult(Uuid artifactUuid);
	
	
	/**
	 * Deletes {@link GovernanceRecord} for given UUID specified by
	 * <li><code>artifactUuids</code></li> 
	 * There is no hierarchy check as delete cascades.
	 * <ul>
	 *      <li>Approved record has delete set to 'Y' in the table to signalize the tree is not active anymore.</li>
	 *      <li>Governance record is deleted with the cascade.</li>
	 * </ul>
	 *
	 * @param artifactUuids - list of artifact's UUIDs
	 * @return - list of ungoverned artifacts [may contain nulls]
	 */
	List<GovernanceResult> ungovernArtifactsWithSubtree(List<Uuid> artifactUuids);
}
