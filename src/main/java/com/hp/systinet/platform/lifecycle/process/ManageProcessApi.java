package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;

/**
 * API for managing governance processes.
 */
public interface ManageProcessApi {
    /**
     * Change the default business process for a specific artifact.
     * The governance state of the artifact is also changed.
     * The given process must be applicable to the artifact and the given stage
     * must be part of the process, otherwise the governance process is not changed
     * and false is returned.
     * <p/>
     * Preserves original behavior: State is not changed if process cannot be changed.
     * <p/>
     * @param id - UUID of the artifact
     * @param process -  New governance process to assign to the artifact.
     *
     * @return true if operation succeeded, otherwise false.
     */
    boolean changeGovernanceProcess(Uuid id, GovernanceProcess process);

    /**
     * Change the default business process for a specific artifact.
     * The governance state of the artifact is also changed.
     * The given process must be applicable to the artifact and the given stage
     * must be part of the process, otherwise the governance process is not changed
     * and false is returned.
     *
     * @param id - UUID of the artifact
     * @param process -  New governance process to assign to the artifact.
     * @param updateState - Flag whether the state should be changed.
     *
     * @return true if operation succeeded, otherwise false.
     */
    boolean changeGovernanceProcess(Uuid id, GovernanceProcess process, boolean updateState);

    /**
     * Change the governance process and initial stage for a specific artifact.
     * The given process must be applicable to the artifact and the given stage
     * must be part of the process, otherwise the governance process is not
     * changed and false is returned.
     * <p>
     * The supplied initial stage is ignored if the changeState flag is false.
     *
     * @param artifactUuid The UUID of the artifact.
     * @param initialState The stage in the new process in which the artifact is set,
     *                     can be null.
     * @param process The new governance process to assign to the artifact.
     * @param changeState Flag whether the state should be changed.
     * @return True if operation succeeded, otherwise false.
     */
    boolean changeStageOrProcess(Uuid artifactUuid, GovernanceProcess process, Category initialState,
            boolean changeState);

    /**
     * Delete a governance process.
     * @param id -  ID of the process.
     * @return true if deleting was successful, false if process is associated and deleting not successful
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleException -
     *             if process cannot be deleted
     */
    Boolean deleteProcess(Long id) throws LifecycleException;

    /**
     * Clone governance process.
     * @param id - The id of the governance process to be cloned.
     * @return The id of the new cloned governance process.
     */
    Long cloneProcess(Long id);

    /**
     * Store the given governance process.
     * @param governanceProcess
     *            Governance process to store.
     */
    void saveOrUpdateProcess(GovernanceProcess governanceProcess)  throws LifecycleException;

    /**
     * Merge the given proxy process attached to another session.
     * @param governanceProcess -
     *            Process to merge.
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleException
     *             In case of failure.
     */
    void mergeProcess(GovernanceProcess governanceProcess) throws LifecycleException;

    /**
     * Store and publish given governance process.
     * @param process to store.
     */
    void publishAndSaveProcess(GovernanceProcess process);

    /**
     * Store and publish given governance process.
     * @param processId - id of the process to be published.
     */
    void publishAndSaveProcess(Long processId);

    /**
     * Mark given process as expired.
     * @param processId - ID of the process to mark as expired.
     * @return 'TRUE' if process was changed successfully; 'FALSE' - otherwise.
     */
    Boolean deprecateAndSaveProcess(Long processId);

    /**
     * Change the governance process and initial stage for the specific artifacts.
     * <p>
     * The given process must be applicable on the artifact and the given stage must be a part
     * of the process, otherwise the governance process is not changed.
     *
     * @param artifactUuids IDs of artifacts affected by the change, non-existing uuids are ignored
     * @param process Process to set.
     * @param initialState Desired state, can be null, if null, the initial state won't be changed
     * @param force Force the change even if desired state is not found in target process, no transition history record or notification is created
     * @param withWatch Watch the artifacts for sending later notification and creating transition history record, if force is true this parameter is considered as false
     * @return A list with a result record for each provided artifact uuid, if there are duplicates, the list is incorrect
     *         (containing less records than artifactUid list)
     */
    List<GovernanceResult> setGovernanceProcessAndStageWithResult(List<Uuid> artifactUuids, GovernanceProcess process,
            Category initialState, boolean force, boolean withWatch);

    /**
     * Change the governance process for specific artifacts.
     * <p>
     * As the initial state of initial stage is taken. If the final state (next state in path) of object is not known it
     * is force to the Initial Stage of the selected Process<br>
     *
     * @param artifactUuids IDs of artifacts affected by the change, non-existing uuids are ignored
     * @param process Process to set.
     * @param withWatch Watch the artifact for sending later notification and creating transition history record
     *
     * @return A list with a result record for each provided artifact uuid, if there are duplicates, the list is incorrect
     *         (containing less records than artifactUuids list)
     */
    List<GovernanceResult> setGovernanceProcessWithResult(List<Uuid> artifactUuids, GovernanceProcess process,
            boolean withWatch);
}
