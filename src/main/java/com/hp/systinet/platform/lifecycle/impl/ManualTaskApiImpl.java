/*
 * Queries, approves and reorders manual tasks. Every runtime query goes through tasks(), which
 * filters ManualTaskData from LifecycleStore by a predicate and sorts it by order, so every list
 * comes back in task order. Counts and single lookups reuse the same path. Approving checks
 * tracking and the assignee, stamps the approver and date, saves, and hands the tree's root record
 * to ManageApprovalApi while the record is in transition. Editing definitions renumbers a stage's
 * ManualTaskStateData, saves the process and pushes each definition into its runtime data.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.exceptions.CannotApproveTrackedManualTaskException;
import com.hp.systinet.platform.lifecycle.exceptions.TaskIsNotTrackedException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskApi;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.manualtask.TaskState;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.security.role.Principal;
import com.systinet.uddi.account.util.AccountHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Task definitions are ManualTaskStateData of a stage, numbered by their order; their runtime data
 * are ManualTaskData of the records in that stage. A task is tracked while its record is in the
 * task's stage; its assignees approve it, which lets the stage's approval start and finish.
 */
public class ManualTaskApiImpl implements ManualTaskApi {

    /**
     * Sorts tasks by ascending order number.
     */
    private static final Comparator<ManualTaskData> BY_ORDER = Comparator.comparing(ManualTaskData::getOrder);

    @Autowired
    private LifecycleStore store;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private ManageApprovalApi manageApprovalApi;

    public List<ManualTaskData> findManualTaskForArtifact(Uuid artifactUuid, Uuid sourceRecordUuid, Category stage) {
        // Matches on the task's stage, whether the task is tracked or approved or not.
        return tasks(data -> artifactUuid.equals(data.getGovernanceRecord().getArtifactUuid()) && stage.equals(data.getState()));
    }

    public List<ManualTaskData> findManualTasksForTree(Uuid artifactUuid, Category stage) {
        GovernanceRecord record = store.getRecord(artifactUuid);
        // The tree is identified by the root uuid of the artifact's record. An artifact without a
        // record gives an empty list.
        return record == null ? new ArrayList<ManualTaskData>() : tasks(data -> record.getRootArtifactUuid().equals(
                data.getGovernanceRecord().getRootArtifactUuid()) && stage.equals(data.getState()));
    }

    /**
     * The tasks of the current stage of the tree's records; pending ones are not approved yet.
     */
    public List<ManualTaskData> findManualTasksForTree(Uuid artifactUuid, TaskState state) {
        GovernanceRecord record = store.getRecord(artifactUuid);
        return record == null ? new ArrayList<ManualTaskData>() : tasks(data -> record.getRootArtifactUuid().equals(
                data.getGovernanceRecord().getRootArtifactUuid()) && isTracked(data) && hasState(data, state));
    }

    public List<ManualTaskData> findManualTasksForTree(Uuid artifactUuid) {
        return findManualTasksForTree(artifactUuid, TaskState.ALL);
    }

    private static boolean hasState(ManualTaskData task, TaskState state) {
        // ALL matches every task, and PENDING matches tasks without an approval date. Any other
        // state matches tasks that have an approval date.
        return state == TaskState.ALL || (state == TaskState.PENDING) == (task.getApprovalDate() == null);
    }

    private static boolean isTracked(ManualTaskData task) {
        // Once the record moves to another stage, the tasks of the old stage stop being tracked.
        return task.getState().equals(task.getGovernanceRecord().getState());
    }

    private List<ManualTaskData> tasks(Predicate<ManualTaskData> condition) {
        List<ManualTaskData> tasks = store.findRuntimeData(ManualTaskData.class, condition);
        tasks.sort(BY_ORDER);
        return tasks;
    }

    public PaginatedResult<ManualTaskData> findAllManualTasks(TaskState state, Pagination pagination) {
        // Passes no filter and no order, with an empty property map for each task.
        return LifecycleStore.page(tasks(data -> hasState(data, state)), task -> new HashMap<String, Object>(), null, null, pagination);
    }

    /**
     * An assignee of a tracked task: the user, or a user in the assigned group or holding the
     * assigned role in the artifact's domain.
     */
    public Boolean canUserApproveTrackedManualTask(ManualTaskData manualTask) {
        // An untracked task is refused before any repository lookup.
        if (!isTracked(manualTask)) {
            return Boolean.FALSE;
        }
        SecurityContext user = SecurityContext.current();
        // The artifact's domain scopes the role check.
        String domain = repositoryService.getArtifact(manualTask.getGovernanceRecord().getArtifactUuid(),
                ArtifactPartSelector.NO_RELATIONS).get_domainId();
        for (Principal assignee : manualTask.getSecurityAssignees()) {
            PrincipalCategory category = assignee.getPrincipalCategory();
            // USER assignees are compared by login name through AccountHelper, and GROUP assignees
            // by the user's groups. Any other category is taken as a role the user must hold in
            // the domain. The first match wins.
            if (category.equals(PrincipalCategory.USER) ? AccountHelper.equalLoginName(assignee.getPrincipalName(), user.getName())
                    : category.equals(PrincipalCategory.GROUP) ? user.getGroups().contains(assignee.getPrincipalName())
                    : user.getRoles(domain).contains(assignee.getPrincipalName())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The answer decides whether the task lets the stage's approval start and finish; a running
     * approval that now may finish is approved.
     */
    public Boolean approveTrackedManualTask(ManualTaskData manualTask, Boolean approved) throws CannotApproveTrackedManualTaskException {
        // The tracking check comes first, so an untracked task fails with
        // TaskIsNotTrackedException even for a user who is not an assignee.
        if (!isTracked(manualTask)) {
            throw new TaskIsNotTrackedException(new L10nLifecycle("task_not_tracked", new Object[]{manualTask.getName()}));
        }
        if (!canUserApproveTrackedManualTask(manualTask)) {
            throw new CannotApproveTrackedManualTaskException(new L10nLifecycle("task_cannot_approve",
                    new Object[]{SecurityContext.current().getName(), manualTask.getName()}));
        }
        manualTask.setApproverUserName(SecurityContext.current().getName());
        manualTask.setApprovalDate(new Date());
        // Both flags take the answer. A rejection still records the approver and the date, so the
        // task no longer counts as pending.
        manualTask.setCanStartPromotion(approved);
        manualTask.setCanPromote(approved);
        store.saveRuntimeData(manualTask);
        GovernanceRecord record = manualTask.getGovernanceRecord();
        if (record.getInTransition()) {
            // The approval is driven from the tree's root record, freshly loaded from the store.
            manageApprovalApi.approve(store.getRecord(record.getRootArtifactUuid()));
        }
        return approved;
    }

    public Boolean approveTrackedManualTask(Uuid uuid, Boolean approved) {
        return approveTrackedManualTask(getManualTask(uuid), approved);
    }

    /**
     * Per artifact, the approval requests pending on it.
     */
    public Map<Uuid, Long> getPendingRequestsCount(Set<Uuid> artifactUuids) {
        // Only approval data of the record's current promotion count, while the record is in
        // transition, so data left by earlier promotions are ignored.
        return count(store.findRuntimeData(ApprovalData.class, data -> data.getGovernanceRecord().getInTransition()
                && data.getPromotionUuid().equals(data.getGovernanceRecord().getPromotionUuid())), artifactUuids);
    }

    public Map<Uuid, Long> getPendingManualTasksCount(Set<Uuid> artifactUuids) {
        return count(tasks(data -> isTracked(data) && data.getApprovalDate() == null), artifactUuids);
    }

    private static Map<Uuid, Long> count(List<? extends RuntimeData> data, Set<Uuid> artifactUuids) {
        // Artifacts outside the set are skipped, and artifacts with nothing pending are absent
        // rather than mapped to 0. For example, two items on A and one on B, with the set holding
        // only A, give A mapped to 2.
        Map<Uuid, Long> counts = new HashMap<Uuid, Long>();
        for (RuntimeData item : data) {
            Uuid artifactUuid = item.getGovernanceRecord().getArtifactUuid();
            if (artifactUuids.contains(artifactUuid)) {
                counts.merge(artifactUuid, 1L, Long::sum);
            }
        }
        return counts;
    }

    public ManualTaskData getManualTask(Uuid uuid) {
        List<ManualTaskData> found = tasks(data -> uuid.equals(data.getBaseUuid()));
        // When several tasks match, the one with the lowest order is returned.
        return found.isEmpty() ? null : found.get(0);
    }

    public ManualTaskData getManualTask(Long foreignKey) {
        List<ManualTaskData> found = tasks(data -> foreignKey.equals(data.getId()));
        return found.isEmpty() ? null : found.get(0);
    }

    public List<ManualTaskData> findNonApprovedTrackedManualTasks(Uuid artifactUuid, Category stage) {
        return tasks(data -> artifactUuid.equals(data.getGovernanceRecord().getArtifactUuid()) && stage.equals(data.getState())
                && isTracked(data) && data.getApprovalDate() == null);
    }

    public List<ManualTaskStateData> getTasks(GovernanceProcess process, Category stage) {
        // The definitions are the stage's state data of this type, sorted by order.
        List<ManualTaskStateData> tasks = LifecycleStore.stateData(process.getState(stage), ManualTaskStateData.class);
        tasks.sort(Comparator.comparing(ManualTaskStateData::getOrder));
        return tasks;
    }

    public ManualTaskStateData getTask(GovernanceProcess process, Category stage, Integer order) {
        for (ManualTaskStateData task : getTasks(process, stage)) {
            if (task.getOrder().equals(order)) {
                return task;
            }
        }
        // Null when no definition of the stage has the order.
        return null;
    }

    public ManualTaskStateData getManualTaskStateDataById(Long id) {
        // Searches the state data of every process.
        List<ManualTaskStateData> found = store.findStateData(ManualTaskStateData.class, data -> id.equals(data.getId()));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The task comes last; without artifact types it is for the process's types.
     */
    public void addTask(GovernanceProcess process, Category stage, ManualTaskStateData taskData) {
        GovernanceState state = process.getState(stage);
        // Appends after the existing definitions: a stage with 3 tasks gives the new one order 4.
        taskData.setOrder(getTasks(process, stage).size() + 1);
        // Without artifact types, the task applies to the primary type and to every type the
        // process applies to.
        if (taskData.getArtifactTypes().isEmpty()) {
            taskData.getArtifactTypes().add(process.getPrimaryArtifactType());
            taskData.getArtifactTypes().addAll(process.getApplicableTo());
        }
        // The task is linked to its stage and added to the stage's data before the whole process
        // is saved.
        taskData.setState(state);
        state.getStateData().add(taskData);
        store.saveProcess(process);
    }

    public void removeTask(GovernanceProcess process, Category stage, Long taskId) {
        // After the removal, the remaining tasks are renumbered in their current order, so orders
        // 1, 2 and 4 become 1, 2 and 3.
        process.getState(stage).getStateData().remove(getManualTaskStateDataById(taskId));
        List<Long> remaining = new ArrayList<Long>();
        for (ManualTaskStateData task : getTasks(process, stage)) {
            remaining.add(task.getId());
        }
        setNewTaskOrder(process, stage, remaining);
    }

    /**
     * Tasks are numbered from 1 in the order of the list, and their runtime data follow.
     */
    public void setNewTaskOrder(GovernanceProcess process, Category stage, List<Long> taskIdList) {
        for (ManualTaskStateData task : getTasks(process, stage)) {
            // A task's new order is its position in the list plus one, so the first id gets 1. An
            // id missing from the list gets 0.
            task.setOrder(taskIdList.indexOf(task.getId()) + 1);
        }
        store.saveProcess(process);
        for (ManualTaskStateData task : getTasks(process, stage)) {
            // Runtime data are matched to a definition through their stage data uuid and updated
            // from the renumbered definition after the process has been saved.
            for (ManualTaskData data : tasks(data -> task.getBaseUuid().equals(data.getStageDataUuid()))) {
                data.update(task);
            }
        }
    }
}
