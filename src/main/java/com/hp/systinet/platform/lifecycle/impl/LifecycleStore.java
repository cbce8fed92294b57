/*
 * Keeps the lifecycle data in maps and lists guarded by the instance lock. Finders take predicates
 * and return new lists that hold the stored objects, so changing a found object changes the store
 * even without a save. Records are keyed by artifact uuid and grouped into trees by root and
 * parent uuids, which findTree and findSubtree walk. The static page method filters, sorts and
 * pages any list of rows by named properties.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The in-memory persistence of the lifecycle module: processes, governance records (one per
 * artifact), history records and runtime data. Saving gives ids and versions. Every lifecycle
 * service reads and writes through this bean; the objects it hands out are the stored ones.
 */
public class LifecycleStore {

    /**
     * One counter serves all kinds of objects, so no two saved objects share an id; the first id
     * given is 1.
     */
    private long lastId;
    private final Map<Long, GovernanceProcess> processes = new LinkedHashMap<Long, GovernanceProcess>();
    private final Map<Uuid, GovernanceRecord> records = new LinkedHashMap<Uuid, GovernanceRecord>();
    private final List<GovernanceHistoryRecord> history = new ArrayList<GovernanceHistoryRecord>();
    private final List<RuntimeData> runtimeData = new ArrayList<RuntimeData>();
    /**
     * Root uuids whose default governance is switched off.
     */
    private final Set<Uuid> skippedDefaultGovernance = new HashSet<Uuid>();
    /**
     * Maps artifact uuid to process id; the process is looked up on read, so a deleted process
     * yields null.
     */
    private final Map<Uuid, Long> defaultProcesses = new HashMap<Uuid, Long>();

    /**
     * Null becomes 0 and 3 becomes 4, so a first save gives version 0.
     */
    private static Integer next(Integer version) {
        return version == null ? 0 : version + 1;
    }

    /**
     * Also gives ids and versions to the process's stages and state data, and ties each to its
     * owner.
     */
    public synchronized void saveProcess(GovernanceProcess process) {
        // An id is assigned only once; a later save keeps it and only raises the version.
        if (process.getId() == null) {
            process.setId(++lastId);
        }
        process.setVersion(next(process.getVersion()));
        // Stages get an id and their process but no version; their state data get an id, a version
        // and their stage.
        for (GovernanceState state : process.getStates()) {
            state.setProcess(process);
            if (state.getId() == null) {
                state.setId(++lastId);
            }
            for (StateDefinitionData data : state.getStateData()) {
                if (data.getId() == null) {
                    data.setId(++lastId);
                }
                data.setVersion(next(data.getVersion()));
                data.setState(state);
            }
        }
        // Replaces any process stored under the same id.
        processes.put(process.getId(), process);
    }

    public synchronized GovernanceProcess getProcess(Long id) {
        return id == null ? null : processes.get(id);
    }

    public synchronized List<GovernanceProcess> findProcesses(Predicate<GovernanceProcess> condition) {
        return find(processes.values(), condition);
    }

    /**
     * The state data of the type in every stage of every process that meet the condition.
     */
    public synchronized <T extends StateDefinitionData> List<T> findStateData(Class<T> type, Predicate<? super T> condition) {
        List<T> found = new ArrayList<T>();
        for (GovernanceProcess process : processes.values()) {
            for (GovernanceState state : process.getStates()) {
                // Stages are walked in each process's order, and processes in insertion order.
                found.addAll(find(stateData(state, type), condition));
            }
        }
        return found;
    }

    /**
     * The stage's state data of the type.
     */
    public static <T extends StateDefinitionData> List<T> stateData(GovernanceState state, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (StateDefinitionData data : state.getStateData()) {
            // isInstance accepts subclasses and rejects null entries.
            if (type.isInstance(data)) {
                found.add(type.cast(data));
            }
        }
        return found;
    }

    public synchronized void deleteProcess(Long id) {
        processes.remove(id);
    }

    public synchronized void saveRecord(GovernanceRecord record) {
        if (record.getId() == null) {
            record.setId(++lastId);
        }
        record.setVersion(next(record.getVersion()));
        // Records are keyed by artifact uuid, so saving another record for the same artifact
        // replaces the stored one, whatever its id.
        records.put(record.getArtifactUuid(), record);
    }

    public synchronized GovernanceRecord getRecord(Uuid artifactUuid) {
        return records.get(artifactUuid);
    }

    public synchronized List<GovernanceRecord> findRecords(Predicate<GovernanceRecord> condition) {
        return find(records.values(), condition);
    }

    /**
     * The records of the tree the root heads.
     */
    public synchronized List<GovernanceRecord> findTree(Uuid rootUuid) {
        // rootUuid must not be null, since equals is called on it.
        return findRecords(record -> rootUuid.equals(record.getRootArtifactUuid()));
    }

    /**
     * The record and, through their parents, the records below it in its tree.
     */
    public synchronized List<GovernanceRecord> findSubtree(GovernanceRecord record) {
        List<GovernanceRecord> subtree = new ArrayList<GovernanceRecord>();
        subtree.add(record);
        // Depth first: each child is followed by its own subtree. A child must name this record as
        // its parent and share its root. Parent links must not form a loop, or the recursion never
        // ends.
        for (GovernanceRecord child : findRecords(child -> record.getArtifactUuid().equals(child.getParentArtifactUuid())
                && record.getRootArtifactUuid().equals(child.getRootArtifactUuid()))) {
            subtree.addAll(findSubtree(child));
        }
        return subtree;
    }

    /**
     * Deletes the record with its runtime data; its history stays.
     */
    public synchronized void deleteRecord(GovernanceRecord record) {
        records.remove(record.getArtifactUuid());
        // Runtime data are matched through the artifact uuid of their record, not by object
        // identity, so data tied to an earlier record object of the same artifact are removed as
        // well.
        runtimeData.removeIf(data -> record.getArtifactUuid().equals(data.getGovernanceRecord().getArtifactUuid()));
    }

    public synchronized void saveHistory(GovernanceHistoryRecord record) {
        // History is written once: a record that already has an id is neither added again nor
        // given a version.
        if (record.getId() == null) {
            record.setId(++lastId);
            history.add(record);
        }
    }

    public synchronized List<GovernanceHistoryRecord> findHistory(Predicate<GovernanceHistoryRecord> condition) {
        return find(history, condition);
    }

    public synchronized void saveRuntimeData(RuntimeData data) {
        // Only a new entry is added; every save, the first included, raises the version.
        if (data.getId() == null) {
            data.setId(++lastId);
            runtimeData.add(data);
        }
        data.setVersion(next(data.getVersion()));
    }

    public synchronized void deleteRuntimeData(Predicate<RuntimeData> condition) {
        runtimeData.removeIf(condition);
    }

    public synchronized <T extends RuntimeData> List<T> findRuntimeData(Class<T> type, Predicate<? super T> condition) {
        List<T> result = new ArrayList<T>();
        for (RuntimeData data : runtimeData) {
            // type.cast runs before the test, so the condition sees the subtype.
            if (type.isInstance(data) && condition.test(type.cast(data))) {
                result.add(type.cast(data));
            }
        }
        return result;
    }

    public synchronized void setDefaultGovernanceSkipped(Uuid rootUuid, boolean skipped) {
        // Set semantics: repeated calls change nothing.
        if (skipped) {
            skippedDefaultGovernance.add(rootUuid);
        } else {
            skippedDefaultGovernance.remove(rootUuid);
        }
    }

    public synchronized boolean isDefaultGovernanceSkipped(Uuid rootUuid) {
        return skippedDefaultGovernance.contains(rootUuid);
    }

    public synchronized void setDefaultProcess(Uuid artifactUuid, Long processId) {
        defaultProcesses.put(artifactUuid, processId);
    }

    public synchronized GovernanceProcess getDefaultProcess(Uuid artifactUuid) {
        // No default set means a null id, which getProcess turns into null.
        return getProcess(defaultProcesses.get(artifactUuid));
    }

    private static <T> List<T> find(Iterable<T> items, Predicate<? super T> condition) {
        List<T> result = new ArrayList<T>();
        for (T item : items) {
            if (condition.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The rows whose properties match every filter, sorted by the order's property and cut to the
     * page. Null filter, order or pagination leave that step out.
     */
    public static <T> PaginatedResult<T> page(List<T> rows, Function<T, Map<String, Object>> properties,
                                              HibernateQueryFilter filter, Order order, Pagination pagination) {
        List<T> matching = new ArrayList<T>();
        for (T row : rows) {
            boolean matches = true;
            // Every filter must match; once one fails, the remaining filters are not evaluated.
            // The properties function runs once for each filter that is evaluated.
            for (StringPropertyFilter condition : filter == null ? new ArrayList<StringPropertyFilter>() : filter.getFilters()) {
                matches = matches && condition.matches(properties.apply(row).get(condition.getProperty()));
            }
            if (matches) {
                matching.add(row);
            }
        }
        if (order != null) {
            // Values compare by natural order with nulls last. reversed() flips the whole
            // comparator, so a descending sort puts nulls first. Sorting is stable, so equal keys
            // keep their filtered order.
            Comparator<T> comparator = Comparator.comparing((T row) -> sortKey(properties.apply(row).get(order.getProperty())),
                    Comparator.nullsLast(Comparator.<Comparable>naturalOrder()));
            matching.sort(order.isAscending() ? comparator : comparator.reversed());
        }
        // Both bounds are clamped to the match count. With 25 matches, first result 20 and max 10,
        // from is 20 and to is 25, giving 5 rows; a first result of 30 gives from 25 and an empty
        // page.
        int from = pagination == null ? 0 : Math.min(pagination.getFirstResult(), matching.size());
        int to = pagination == null ? matching.size() : Math.min(from + pagination.getMaxResults(), matching.size());
        // The total is the match count before paging, and the page is copied off the working list.
        return new PaginatedResult<T>(new ArrayList<T>(matching.subList(from, to)), matching.size());
    }

    private static Comparable sortKey(Object value) {
        // Values that are not Comparable are compared by their toString text.
        return value == null || value instanceof Comparable ? (Comparable) value : value.toString();
    }
}
