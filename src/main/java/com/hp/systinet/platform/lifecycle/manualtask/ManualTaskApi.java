package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.exceptions.CannotApproveTrackedManualTaskException;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Queries and edits manual tasks: runtime ManualTaskData per artifact, and ManualTaskStateData
 * defined per process stage.
 */
public interface ManualTaskApi {

    /**
     * Returns manual task data for given artifact and source record.
     *
     * @param artifactUuid artifact uuid
     * @param sourceRecordUuid governance record uuid
     * @param stage stage
     * @return list of manual tasks ordered by optional flag
     */
    @Deprecated
    List<ManualTaskData> findManualTaskForArtifact(Uuid artifactUuid, Uuid sourceRecordUuid, Category stage);

    /**
     * Returns manual task data for whole promotion tree
     *
     * @param artifactUuid artifact uuid
     * @param stage processed stage
     * @return list of manual tasks ordered by optional flag
     */
    List<ManualTaskData> findManualTasksForTree(Uuid artifactUuid, Category stage);

    /**
     * Returns manual tasks in the given state for whole promotion tree
     *
     * @param artifactUuid artifact uuid
     * @param state task state
     * @return list of manual tasks ordered by optional flag
     */
    List<ManualTaskData> findManualTasksForTree(@NotNull Uuid artifactUuid, @NotNull TaskState state);

    /**
     * Returns all manual tasks.
     *
     * @param state state of the tasks.
     * @param pagination pagination.
     * @return all manual tasks.
     */
    PaginatedResult<ManualTaskData> findAllManualTasks(@NotNull TaskState state, Pagination pagination);

    /**
     * Tells whether the task may be approved through approveTrackedManualTask.
     */
    Boolean canUserApproveTrackedManualTask(ManualTaskData manualTask);

    /**
     * Throws when the task cannot be approved; approved false records a rejection rather than an
     * approval.
     */
    Boolean approveTrackedManualTask(ManualTaskData manualTask, Boolean approved)
            throws CannotApproveTrackedManualTaskException;

    /**
     * Same operation looked up by task uuid; this overload declares no checked exception.
     */
    Boolean approveTrackedManualTask(Uuid uuid, Boolean approved);

    /**
     * Returns manual task data for entire promotion tree.
     *
     * @param artifactUuid artifact uuid
     * @return list of manual tasks ordered by optional flag
     */
    List<ManualTaskData> findManualTasksForTree(Uuid artifactUuid);

    /**
     * Counts are keyed by artifact uuid, one entry per requested artifact that has pending
     * requests.
     */
    Map<Uuid, Long> getPendingRequestsCount(Set<Uuid> artifactUuids);

    Map<Uuid, Long> getPendingManualTasksCount(Set<Uuid> artifactUuids);

    ManualTaskData getManualTask(Uuid uuid);

    /**
     * Returns manual task by its key.
     * @param foreignKey foreign key
     * @return manual task data
     */
    ManualTaskData getManualTask(Long foreignKey);

    /**
     * Returning manual tasks that aren't yet in the final state.
     *
     * @param artifactUuid artifact
     * @param stage stage
     * @return list of manual tasks
     */
    List<ManualTaskData> findNonApprovedTrackedManualTasks(Uuid artifactUuid, Category stage);

    /**
     * Task definitions of one stage of a process, as opposed to the runtime data returned above.
     */
    List<ManualTaskStateData> getTasks(GovernanceProcess process, Category stage);

    /**
     * Order selects the task by its position in the stage, matching ManualTaskStateData.getOrder.
     */
    ManualTaskStateData getTask(GovernanceProcess process, Category stage, Integer order);


    /**
     * Looks up a task definition by its numeric id.
     */
    ManualTaskStateData getManualTaskStateDataById(Long id);

    /**
     * Adds new task.
     */
    void addTask(GovernanceProcess process, Category stage, ManualTaskStateData taskData);

    /**
     * Removes given task.
     *  @param process process.
     * @param stage process stage.
     * @param taskId task to be removed
     */
    @Transactional
    void removeTask(@NotNull GovernanceProcess process, @NotNull Category stage, @NotNull Long taskId);

    /**
     * Reorders the stage's tasks so they follow the sequence of ids in taskIdList.
     */
    void setNewTaskOrder(GovernanceProcess process, Category stage, List<Long> taskIdList);
}
