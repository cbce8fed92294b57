/*
 * Answers governance queries by filtering the LifecycleStore's records, history records and
 * runtime data with predicates, and shapes the results into forests, stage stays, lifecycle
 * details and paginated rows of governed artifacts. The forest, stage and detail views read
 * history through getHistoryData, so they share its comparator order. Lifecycle detail combines
 * typed runtime data of the current state with policy infos from the validation API. Stage
 * categories are cached by name in a map guarded by the instance lock. A few methods also write
 * through the store: saving runtime data, migrating lifecycle status and changing a parent.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceHistoryRecordComparator;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.platform.lifecycle.ui_api.HistoryRecordItem;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleDetail;
import com.hp.systinet.platform.lifecycle.ui_api.StageData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads governance from the store. A tree is the records that share a root; a subprocess is a
 * tree split off a node of another tree, whose root keeps that node as its parent.
 */
public class GovernanceApiImpl implements GovernanceApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private ProcessApi processApi;
    /**
     * The concrete validation implementation is injected; it is used here only to turn policy
     * runtime data into policy infos for a lifecycle detail.
     */
    @Autowired
    private ValidationApiImpl validationApi;

    /**
     * Cache of stage categories keyed by the name exactly as given. It is read and written only
     * inside the two synchronized methods, so a name keeps one Category instance for the life of
     * this bean.
     */
    private final Map<String, Category> stages = new HashMap<String, Category>();

    public List<GovernanceRecord> getGovernanceFlatForest(Uuid rootUuid) {
        return store.findTree(rootUuid);
    }

    public GovernanceRecord getGovernanceRecord(Uuid artifactUuid) {
        return store.getRecord(artifactUuid);
    }

    public Set<GovernanceRecord> getGovernanceRecordsForTreeByRoot(Uuid rootUuid) {
        // The LinkedHashSet keeps the store's order and drops records that are equal to an earlier
        // one.
        return new LinkedHashSet<GovernanceRecord>(store.findTree(rootUuid));
    }

    public Set<GovernanceRecord> getGovernanceRecordsForTreeByArtifact(Uuid artifactUuid) {
        GovernanceRecord record = store.getRecord(artifactUuid);
        // An artifact without a record gives an empty set. Otherwise the result is the whole tree
        // of its root, not just the artifact's own subtree.
        return record == null ? new LinkedHashSet<GovernanceRecord>() : getGovernanceRecordsForTreeByRoot(record.getRootArtifactUuid());
    }

    public void saveOrUpdateGovernanceData(RuntimeData runtimeData) {
        store.saveRuntimeData(runtimeData);
    }

    /**
     * With history, each node also carries the artifact's latest history record.
     */
    public List<GovernanceTreeRecord> getGovernanceForest(Uuid rootUuid, boolean includeHistory) {
        List<GovernanceTreeRecord> forest = forest(store.findTree(rootUuid));
        // When history is not wanted, the loop runs over an empty list, which skips every history
        // lookup and still returns the linked forest.
        for (GovernanceTreeRecord node : includeHistory ? forest : new ArrayList<GovernanceTreeRecord>()) {
            List<GovernanceHistoryRecord> history = getHistoryData(node.getArtifactUuid());
            if (!history.isEmpty()) {
                // The history is sorted, so the last element is the latest. It is set after forest
                // has already linked the records, so parents and levels come from the governance
                // records, not from the history.
                node.setGovernanceTreeNode(history.get(history.size() - 1));
            }
        }
        return forest;
    }

    /**
     * The approval history records of the same promotion, without the root unless asked. The
     * tree's members that now follow another process (its subprocesses) are left out unless
     * subprocesses are asked for; then those without such a record come with their governance
     * record.
     */
    public List<GovernanceTreeRecord> getGovernanceForest(ApprovalHistoryRecord lastStage, boolean includeRoot, boolean subProcess) {
        Uuid rootUuid = lastStage.getRootArtifactUuid();
        // This starts as every artifact of the tree and of its subprocesses. Removing the tree's
        // own members leaves only the subprocess artifacts.
        Set<Uuid> subprocesses = getArtifactUuidsForTree(rootUuid);
        for (GovernanceRecord member : store.findTree(rootUuid)) {
            subprocesses.remove(member.getArtifactUuid());
        }
        // Keeps approval records of lastStage's promotion; a lastStage without a promotion uuid
        // matches nothing. The root's records are dropped unless includeRoot is set, and
        // subprocess artifacts are dropped unless subProcess is set.
        List<GovernanceTreeNode> nodes = new ArrayList<GovernanceTreeNode>(store.findHistory(history -> history instanceof ApprovalHistoryRecord
                && lastStage.getPromotionUuid() != null && lastStage.getPromotionUuid().equals(((ApprovalHistoryRecord) history).getPromotionUuid())
                && (includeRoot || !rootUuid.equals(history.getArtifactUuid()))
                && (subProcess || !subprocesses.contains(history.getArtifactUuid()))));
        // Subprocess artifacts that already have an approval record in this promotion are removed,
        // so they are not added a second time below.
        for (GovernanceTreeNode node : nodes) {
            subprocesses.remove(node.getArtifactUuid());
        }
        // Example: tree {R, A} with a subprocess root S under A whose tree is {S, T} leaves
        // subprocesses {S, T}. If S has an approval in the promotion, only T is added here,
        // through its current governance record.
        for (Uuid uuid : subProcess ? subprocesses : new LinkedHashSet<Uuid>()) {
            nodes.add(store.getRecord(uuid));
        }
        return forest(nodes);
    }

    /**
     * Links the nodes to their parents among them, sorted by depth and then by uuid.
     */
    private static List<GovernanceTreeRecord> forest(List<? extends GovernanceTreeNode> nodes) {
        // The first pass wraps and indexes every node by artifact uuid, so a parent can be found
        // whatever its position in the input. A later node with the same uuid replaces the earlier
        // one in the index, but both stay in the list.
        Map<Uuid, GovernanceTreeRecord> byUuid = new HashMap<Uuid, GovernanceTreeRecord>();
        List<GovernanceTreeRecord> forest = new ArrayList<GovernanceTreeRecord>();
        for (GovernanceTreeNode node : nodes) {
            GovernanceTreeRecord treeRecord = new GovernanceTreeRecord();
            treeRecord.setGovernanceTreeNode(node);
            byUuid.put(node.getArtifactUuid(), treeRecord);
            forest.add(treeRecord);
        }
        Comparator<GovernanceTreeRecord> byUuidText = Comparator.comparing(treeRecord -> treeRecord.getArtifactUuid().toString());
        // Sorting by uuid text before linking leaves each parent's sub-record list in uuid-text
        // order.
        forest.sort(byUuidText);
        for (GovernanceTreeRecord treeRecord : forest) {
            // A parent uuid that is not among the nodes leaves the record at the top of the
            // forest. The identity check keeps a node that names itself as parent from becoming
            // its own child.
            GovernanceTreeRecord parent = byUuid.get(treeRecord.getTreeNode().getParentArtifactUuid());
            if (parent != null && parent != treeRecord) {
                treeRecord.setParentTreeRecord(parent);
                parent.getSubRecords().add(treeRecord);
            }
        }
        for (GovernanceTreeRecord treeRecord : forest) {
            // The level is the number of ancestors reached by following parent links: a top is 0,
            // its child 1, a grandchild 2.
            int level = 0;
            for (GovernanceTreeRecord parent = treeRecord.getParentTreeRecord(); parent != null; parent = parent.getParentTreeRecord()) {
                level++;
            }
            treeRecord.setTreeLevelNumber(level);
        }
        // Records are ordered by level and then by uuid text, so every parent comes before its
        // children.
        forest.sort(Comparator.comparingInt(GovernanceTreeRecord::getTreeLevelNumber).thenComparing(byUuidText));
        return forest;
    }

    public GovernanceTreeRecord findArtifactInForest(List<GovernanceTreeRecord> forest, Uuid artifactUuid) {
        // This is a linear scan of the flat list and returns null when the uuid is absent. Nested
        // records need no separate search, because forest puts every record in the list, not only
        // the tops.
        for (GovernanceTreeRecord treeRecord : forest) {
            if (treeRecord.getArtifactUuid().equals(artifactUuid)) {
                return treeRecord;
            }
        }
        return null;
    }

    public List<GovernanceRecord> getGovernanceRecords(List<Uuid> uuids) {
        List<GovernanceRecord> records = new ArrayList<GovernanceRecord>();
        for (Uuid uuid : uuids) {
            // There is one store lookup per uuid, in input order. A uuid without a record adds
            // null, so the result always has the input's size.
            records.add(store.getRecord(uuid));
        }
        return records;
    }

    /**
     * The runtime data of the artifact's current stage.
     */
    public List<RuntimeData> getRuntimeData(Uuid artifactUuid) {
        GovernanceRecord record = store.getRecord(artifactUuid);
        // Uses the record's current state as the category; an artifact without a record gives an
        // empty list.
        return record == null ? new ArrayList<RuntimeData>() : getRuntimeData(artifactUuid, record.getState(), RuntimeData.class);
    }

    public <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Category category, Class<T> runtimeDataClass) {
        return store.findRuntimeData(runtimeDataClass, data -> artifactUuid.equals(data.getGovernanceRecord().getArtifactUuid())
                && category.equals(data.getState()));
    }

    /**
     * The runtime data of every stage the artifact went through.
     */
    public List<RuntimeData> getAllRuntimeData(Uuid artifactUuid) {
        return store.findRuntimeData(RuntimeData.class, data -> artifactUuid.equals(data.getGovernanceRecord().getArtifactUuid()));
    }

    /**
     * In the order of GovernanceHistoryRecordComparator.
     */
    public List<GovernanceHistoryRecord> getHistoryData(Uuid artifactUuid) {
        // The store's result is sorted in place, so it must be a mutable list.
        List<GovernanceHistoryRecord> history = store.findHistory(record -> artifactUuid.equals(record.getArtifactUuid()));
        history.sort(new GovernanceHistoryRecordComparator());
        return history;
    }

    public <T extends RuntimeData> T getRuntimeDataEntity(Uuid uuid, Class<T> runtimeDataClass) {
        List<T> found = store.findRuntimeData(runtimeDataClass, data -> uuid.equals(data.getBaseUuid()));
        // When several entries share the base uuid, the first in store order is returned; null
        // when none match.
        return found.isEmpty() ? null : found.get(0);
    }

    public GovernanceHistoryRecord getHistoryDataEntity(Uuid uuid) {
        // Same rule as for runtime data: the first match in store order, or null.
        List<GovernanceHistoryRecord> found = store.findHistory(record -> uuid.equals(record.getBaseUuid()));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * One entry per stay in a stage, in order: the approvals asked for during the stay and the
     * status it ended in (the record's own status for the current stay).
     */
    public List<StageData> getVisitedStages(Uuid artifactUuid) {
        // A null revision turns off the revision filter and also keeps stays that had no
        // approvals.
        return getRevisionStages(artifactUuid, null);
    }

    /**
     * The stays whose approvals concern the given revision.
     */
    public List<StageData> getRevisionStages(Uuid artifactUuid, Integer revision) {
        List<StageData> stays = new ArrayList<StageData>();
        List<GovernanceHistoryRecord> history = getHistoryData(artifactUuid);
        GovernanceRecord record = store.getRecord(artifactUuid);
        // Each NextStateHistoryRecord marks one stay in a stage. The inner loop rescans the whole
        // history for each stay.
        for (GovernanceHistoryRecord stay : history) {
            if (stay instanceof NextStateHistoryRecord) {
                Category stage = ((NextStateHistoryRecord) stay).getState();
                List<Long> approvalIds = new ArrayList<Long>();
                LifecycleStatus status = LifecycleStatus.INPROGRESS;
                for (GovernanceHistoryRecord item : history) {
                    // An approval counts for the stay when it approves that stage and begins in
                    // the half-open interval [validFrom, validTo). For example, a stay from day 1
                    // to day 5 takes approvals starting on days 1 to 4 but not on day 5. The
                    // status is that of the last such approval in history order.
                    if (item instanceof ApprovalHistoryRecord && stage.equals(((ApprovalHistoryRecord) item).getApprovedState())
                            && !item.getValidFrom().before(stay.getValidFrom()) && item.getValidFrom().before(stay.getValidTo())
                            && (revision == null || revision.equals(((ApprovalHistoryRecord) item).getApprovedRevision()))) {
                        approvalIds.add(item.getId());
                        status = ((ApprovalHistoryRecord) item).getLifecycleStatus();
                    }
                }
                // The open stay, whose validTo is MAX_DATE, reports the record's own status and
                // overrides any approval status.
                if (record != null && GovernanceRecord.MAX_DATE.equals(stay.getValidTo())) {
                    status = record.getLifecycleStatus();
                }
                // With a revision given, stays that have no approval of that revision are dropped.
                if (revision == null || !approvalIds.isEmpty()) {
                    stays.add(new StageData(approvalIds, status, stage));
                }
            }
        }
        return stays;
    }

    /**
     * Stages are kept by name; the category's value is the name in lower case with spaces as
     * underscores.
     */
    public synchronized Category addLifecycleStage(String name) {
        // The lookup uses the raw name, so " In Review" and "In Review" make two categories with
        // the same value. "In Review" is trimmed, lowercased and underscored into "in_review".
        Category stage = stages.get(name);
        if (stage == null) {
            stage = new Category(name.trim().toLowerCase().replace(' ', '_'), name);
            stages.put(name, stage);
        }
        return stage;
    }

    /**
     * A name never added gives null; no category is created here.
     */
    public synchronized Category getLifecycleStage(String name) {
        return stages.get(name);
    }

    public LifecycleDetail getLifecycleDetail(Long governanceId) {
        // Scans all records for the id; no match gives the empty detail.
        List<GovernanceRecord> found = store.findRecords(record -> governanceId.equals(record.getId()));
        return getLifecycleDetail(found.isEmpty() ? null : found.get(0));
    }

    public LifecycleDetail getLifecycleDetail(Uuid artifact) {
        return getLifecycleDetail(store.getRecord(artifact));
    }

    /**
     * The current stage with its tasks, validations with their policies, and the approval of the
     * running promotion, else of the last approval history record of the stay in the stage; an
     * empty detail without a record.
     */
    private LifecycleDetail getLifecycleDetail(GovernanceRecord record) {
        if (record == null) {
            return new LifecycleDetail(null, null, null, false);
        }
        Uuid artifactUuid = record.getArtifactUuid();
        ApprovalHistoryRecord last = null;
        // Keeps the last approval in history order that is for the current state and started no
        // earlier than nextStateStarted, which means it belongs to the current stay.
        for (GovernanceHistoryRecord history : getHistoryData(artifactUuid)) {
            if (history instanceof ApprovalHistoryRecord && record.getState().equals(((ApprovalHistoryRecord) history).getApprovedState())
                    && !history.getValidFrom().before(record.getNextStateStarted())) {
                last = (ApprovalHistoryRecord) history;
            }
        }
        // When the record is in transition, or the stay has no such approval, the detail is built
        // from the record. Otherwise it is built from the stay's start and that approval.
        LifecycleDetail detail = record.getInTransition() || last == null
                ? new LifecycleDetail(record.getLifecycleStatus(), record.getState(), record)
                : new LifecycleDetail(record.getLifecycleStatus(), record.getNextStateStarted(), last);
        detail.getTaskRuntimeData().addAll(getRuntimeData(artifactUuid, record.getState(), ManualTaskData.class));
        detail.getPolicyRuntimeData().addAll(getRuntimeData(artifactUuid, record.getState(), ValidationRuntimeData.class));
        // This must follow the policy runtime data fill, because the policy infos are derived from
        // that list.
        detail.getPolicyInfoSet().addAll(validationApi.getPolicyInfos(detail.getPolicyRuntimeData()));
        for (ApprovalData approval : getRuntimeData(artifactUuid, record.getState(), ApprovalData.class)) {
            // Without a current promotion, any approval data matches; with one, only data of that
            // promotion. When several match, the last one in list order wins.
            if (record.getPromotionUuid() == null || record.getPromotionUuid().equals(approval.getPromotionUuid())) {
                detail.setApproverRuntimeData(approval);
            }
        }
        return detail;
    }

    public boolean isValidationRunning(List<Long> governanceId) {
        // True when some validation data of the given records is for its record's current state
        // and still running. An empty id list gives false.
        return !store.findRuntimeData(ValidationRuntimeData.class, data -> governanceId.contains(data.getGovernanceRecord().getId())
                && data.getState().equals(data.getGovernanceRecord().getState()) && data.isValidationRunning()).isEmpty();
    }

    /**
     * Governed artifacts the current user owns.
     */
    public PaginatedResult<Map<String, Object>> findMyGovernedArtifacts(Pagination pagination, Order sorting,
                                                                        HibernateQueryFilter filter) {
        // The owner filter runs in memory, only after every governed record has been turned into a
        // row, and each row loads its artifact from the repository.
        String user = SecurityContext.current().getName();
        List<Map<String, Object>> rows = rows(store.findRecords(GovernanceRecord::isGoverned));
        // Rows whose owner is null are removed too, since user.equals(null) is false.
        rows.removeIf(row -> !user.equals(row.get("owner")));
        // Filtering, sorting and paging happen on the in-memory rows; the identity mapping passes
        // each row map itself as the value to work on.
        return LifecycleStore.page(rows, row -> row, filter, sorting, pagination);
    }

    public PaginatedResult<Map<String, Object>> findGovernedArtifactsForProcess(Pagination pagination, Order sorting,
                                                                                HibernateQueryFilter filter, Long id) {
        // Same rows as above, but for the records of the given process and with no owner filter.
        return LifecycleStore.page(rows(store.findRecords(record -> id.equals(record.getProcessId()))), row -> row, filter,
                sorting, pagination);
    }

    private ArtifactBase artifact(GovernanceRecord record) {
        return repositoryService.getArtifact(record.getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS);
    }

    /**
     * Properties of governed artifacts: uuid, name, artifactType, owner, stage, status, process.
     */
    private List<Map<String, Object>> rows(List<GovernanceRecord> records) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (GovernanceRecord record : records) {
            ArtifactBase artifact = artifact(record);
            // A record whose artifact the repository does not return gets no row, so the list can
            // be shorter than the record list.
            if (artifact != null) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("uuid", record.getArtifactUuid());
                row.put("name", artifact.get_name());
                row.put("artifactType", artifact.get_artifactType().getId());
                row.put("owner", artifact.get_owner());
                row.put("stage", record.getState().getVal());
                row.put("status", record.getLfcStatus());
                row.put("process", store.getProcess(record.getProcessId()).getName());
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The tree's artifacts and those of the subprocesses split off its nodes.
     */
    public Set<Uuid> getArtifactUuidsForTree(Uuid rootUuid) {
        // Insertion order is depth first: each tree member, then the artifacts of subprocesses
        // split off it. The set drops repeats.
        Set<Uuid> uuids = new LinkedHashSet<Uuid>();
        for (GovernanceRecord record : store.findTree(rootUuid)) {
            uuids.add(record.getArtifactUuid());
            // A subprocess root is a root record whose parent is this member. The recursive call
            // collects its tree and that tree's own subprocesses. Example: R's tree {R, A} plus
            // root S under A with tree {S, T} gives {R, A, S, T}.
            for (GovernanceRecord subprocess : store.findRecords(sub -> record.getArtifactUuid().equals(sub.getParentArtifactUuid())
                    && sub.isRoot())) {
                uuids.addAll(getArtifactUuidsForTree(subprocess.getArtifactUuid()));
            }
        }
        return uuids;
    }

    public List<HistoryRecordItem> getHistoryRecordItems(Uuid artifactUuid) {
        List<HistoryRecordItem> items = new ArrayList<HistoryRecordItem>();
        for (GovernanceHistoryRecord history : getHistoryData(artifactUuid)) {
            if (history instanceof ApprovalHistoryRecord) {
                ApprovalHistoryRecord approval = (ApprovalHistoryRecord) history;
                // Approval items show the approved stage and text built from the stage value and
                // the approval status description. Their time falls back to the approval start
                // when validFrom is null.
                items.add(new HistoryRecordItem(approval.getApprovedState(), new L10nLifecycle("history_approval", new Object[]{
                        approval.getApprovedState().getVal(), approval.getApprovalStatusDescription()}).getString(),
                        approval.getValidFrom() != null ? approval.getValidFrom() : approval.getApprovalStarted(),
                        approval.getId(), approval.getLifecycleStatus()));
            } else if (history instanceof NextStateHistoryRecord) {
                Category stage = ((NextStateHistoryRecord) history).getState();
                items.add(new HistoryRecordItem(stage, new L10nLifecycle("history_stage", new Object[]{stage.getVal()}).getString(),
                        history.getValidFrom(), null, null));
            } else {
                // Any other history record is shown as a process change. When the process API
                // finds no process, the process uuid itself is shown.
                GovernanceProcess process = processApi.getProcess(history.getProcessUuid());
                items.add(new HistoryRecordItem(null, new L10nLifecycle("history_process", new Object[]{
                        process == null ? history.getProcessUuid() : process.getName()}).getString(),
                        history.getValidFrom(), null, null));
            }
        }
        return items;
    }

    /**
     * The stage data is the definition data the runtime data was built from.
     */
    public <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Uuid stageUuid, Class<T> type) {
        // Matches on the definition data uuid instead of the state category, unlike the overload
        // that takes a Category.
        return store.findRuntimeData(type, data -> artifactUuid.equals(data.getGovernanceRecord().getArtifactUuid())
                && stageUuid.equals(data.getStageDataUuid()));
    }

    public Uuid getCurrentPromotionUuid(GovernanceRecord governanceRecord) {
        return governanceRecord.getPromotionUuid();
    }

    /**
     * Approval history records get the lifecycle status their approval status implies; a record
     * without a status takes that of its last approval.
     */
    public void migrateLFCStatus(GovernanceRecord parentRecord, List<GovernanceHistoryRecord> historyRecords) {
        // Starts at INPROGRESS, so a list without approval records gives a status-less parent that
        // status.
        LifecycleStatus last = LifecycleStatus.INPROGRESS;
        for (GovernanceHistoryRecord history : historyRecords) {
            if (history instanceof ApprovalHistoryRecord) {
                ApprovalHistoryRecord approval = (ApprovalHistoryRecord) history;
                approval.setStatus(approval.getStatus());
                // This is read right after the status is set, so last ends as the lifecycle status
                // of the final approval in list order.
                last = approval.getLifecycleStatus();
            }
            // Every history record is saved, whether or not it is an approval.
            store.saveHistory(history);
        }
        // A parent that already has a lifecycle status is neither changed nor saved.
        if (parentRecord.getLifecycleStatus() == null) {
            parentRecord.setLifecycleStatus(last);
            store.saveRecord(parentRecord);
        }
    }

    /**
     * The new parent must be governed in the child's tree.
     */
    public boolean changeParent(Uuid childUuid, Uuid parentUuid) {
        GovernanceRecord child = store.getRecord(childUuid);
        GovernanceRecord parent = store.getRecord(parentUuid);
        // Gives false when the child has no record, the child is a root (null parent), the parent
        // has no record, the parent is already the child's parent, or the two records have
        // different roots.
        if (child == null || child.getParentArtifactUuid() == null || parent == null || parentUuid.equals(child.getParentArtifactUuid())
                || !parent.getRootArtifactUuid().equals(child.getRootArtifactUuid())) {
            return false;
        }
        child.setParentArtifactUuid(parentUuid);
        store.saveRecord(child);
        return true;
    }

    public Map<Uuid, Pair<Category, Category>> getCurrentAndLastApprovedStageForArtifacts(List<Uuid> artifactUuids) {
        // Artifacts without a record, or not governed, are left out of the map rather than mapped
        // to null. Each pair holds the current state first and the last approved state second.
        Map<Uuid, Pair<Category, Category>> stages = new HashMap<Uuid, Pair<Category, Category>>();
        for (Uuid uuid : artifactUuids) {
            GovernanceRecord record = store.getRecord(uuid);
            if (record != null && record.isGoverned()) {
                stages.put(uuid, new Pair<Category, Category>(record.getState(), record.getLastApprovedState()));
            }
        }
        return stages;
    }
}
