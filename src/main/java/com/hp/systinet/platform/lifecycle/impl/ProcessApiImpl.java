/*
 * Answers process queries for the other lifecycle services by filtering LifecycleStore's processes
 * with predicates. A lookup by id goes to the store directly, while a lookup by uuid takes the
 * first match. Paged queries build property maps with properties() and hand them to
 * LifecycleStore.page. Setting an artifact's default process checks that the process fits,
 * publishes it through ManageProcessApi when needed, and then stores the mapping.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads processes from the store. A process fits an artifact type when the type is its primary
 * type or one it applies to; it serves as default for its primary type while it is published and
 * not deprecated.
 */
public class ProcessApiImpl implements ProcessApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private ManageProcessApi manageProcessApi;
    @Autowired
    private RepositoryService repositoryService;

    public GovernanceProcess getProcess(Long processId) {
        return store.getProcess(processId);
    }

    public GovernanceProcess getProcess(Uuid id) {
        // Gives the first process with the uuid, or null when none has it.
        List<GovernanceProcess> found = store.findProcesses(process -> process.getBaseUuid().equals(id));
        return found.isEmpty() ? null : found.get(0);
    }

    public GovernanceProcess getProcessInfo(Uuid id) {
        return getProcess(id);
    }

    public GovernanceProcess getProcessInfo(Long id) {
        return getProcess(id);
    }

    public Set<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(ArtifactType artifactType) {
        return findGovernanceProcessForPrimaryArtifactTypes(Collections.singleton(artifactType));
    }

    public Set<GovernanceProcess> findGovernanceProcessForPrimaryArtifactTypes(Collection<ArtifactType> artifactTypes) {
        // The LinkedHashSet keeps the store's order and drops duplicates, so findDefaultProcess
        // takes the first default in that order. A published but deprecated process is left out.
        return new LinkedHashSet<GovernanceProcess>(store.findProcesses(process -> Boolean.TRUE.equals(process.isAvailable())
                && !Boolean.TRUE.equals(process.isDeprecated()) && artifactTypes.contains(process.getPrimaryArtifactType())));
    }

    public void setDefaultProcessForArtifact(ArtifactBase artifact, Long processId) {
        GovernanceProcess process = getProcess(processId);
        // An unknown id and a process that does not fit the artifact both give
        // process_not_applicable.
        if (process == null || !isProcessApplicableTo(process, artifact)) {
            throw new LifecycleException(new L10nLifecycle("process_not_applicable",
                    new Object[]{processId, artifact.get_uuid()}));
        }
        if (!Boolean.TRUE.equals(process.isAvailable())) {
            // Publishing saves and audits the process before the default is stored, so govern's
            // availability check passes for it.
            manageProcessApi.publishAndSaveProcess(process);
        }
        store.setDefaultProcess(artifact.get_uuid(), processId);
    }

    public PaginatedResult<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(ArtifactType primaryArtifactType,
            StringPropertyFilter filter, Order order, Pagination pagination) {
        HibernateQueryFilter nameFilter = new HibernateQueryFilter();
        // Without a filter, an empty filter is passed and only the order and pagination apply.
        if (filter != null) {
            nameFilter.getFilters().add(filter);
        }
        // Pages only published, non-deprecated processes whose primary type is the given one.
        return LifecycleStore.page(new ArrayList<GovernanceProcess>(findGovernanceProcessForPrimaryArtifactType(primaryArtifactType)),
                ProcessApiImpl::properties, nameFilter, order, pagination);
    }

    public GovernanceProcess getAssociatedProcess(ApprovalHistoryRecord record) {
        // History records refer to their process by uuid.
        return getProcess(record.getProcessUuid());
    }

    public boolean isProcessApplicableTo(GovernanceProcess process, ArtifactBase artifact) {
        return artifact.get_artifactType().equals(process.getPrimaryArtifactType())
                || process.getApplicableTo().contains(artifact.get_artifactType());
    }

    /**
     * Records of artifacts the repository no longer holds are phantom associations and do not
     * count; history records always do.
     */
    public boolean isAssociated(Long processId) {
        GovernanceProcess process = getProcess(processId);
        // A record counts only while the repository still holds its artifact, whereas any history
        // record for the process counts. An unknown id is never associated.
        return process != null && (!store.findRecords(record -> processId.equals(record.getProcessId())
                && repositoryService.getArtifact(record.getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS) != null).isEmpty()
                || !store.findHistory(history -> process.getBaseUuid().equals(history.getProcessUuid())).isEmpty());
    }

    public PaginatedResult<Map<String, Object>> findGovernanceProcesses(Pagination pagination, Order order,
                                                                        HibernateQueryFilter filter) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Lists every stored process, including unpublished and deprecated ones.
        for (GovernanceProcess process : store.findProcesses(process -> true)) {
            rows.add(properties(process));
        }
        // The rows are already property maps, so they are passed through unchanged.
        return LifecycleStore.page(rows, row -> row, filter, order, pagination);
    }

    /**
     * These keys are the columns that the filters and orders of findGovernanceProcesses work on.
     * The primary type is stored as its id, or null when the process has none.
     */
    private static Map<String, Object> properties(GovernanceProcess process) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("id", process.getId());
        properties.put("uuid", process.getBaseUuid());
        properties.put("name", process.getName());
        properties.put("description", process.getDescription());
        properties.put("primaryArtifactType", process.getPrimaryArtifactType() == null ? null
                : process.getPrimaryArtifactType().getId());
        properties.put("available", process.isAvailable());
        properties.put("deprecated", process.isDeprecated());
        properties.put("defaultProcess", process.isDefaultProcess());
        return properties;
    }
}
