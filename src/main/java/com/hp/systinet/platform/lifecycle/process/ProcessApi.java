package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * API for managing governance processes.
 */
public interface ProcessApi {
    /**
     * Returns the governance process with all its details.
     * @param processId -
     *            process ID.
     * @return - GovernanceProcess with all definitions set for process.
     * @see #getProcessInfo
     */
    GovernanceProcess getProcess(Long processId);

    /**
     * Returns the governance process with all its details.
     * @param id - UUID of the process.
     * @return - GovernanceProcess with all definitions set for process.
     * @see #getProcessInfo
     */
    GovernanceProcess getProcess(Uuid id);

    /**
     * Returns meta-information for governance process. This method load only simple
     * information about process (id, name, description). If you need all details, use
     * getProcess to return GovernanceProcess with complete definition.
     * @param id - UUID of the process
     * @return - GovernanceProcess with basic process information. All other
     *         details are left uninitialized.
     * @see #getProcess(Uuid)
     */
    GovernanceProcess getProcessInfo(Uuid id);

    /**
     * Returns meta-information for governance process. This method loads only
     * simple information about process (id, name, description). If you need all
     * details, use getProcess to return GovernanceProcess with complete
     * definition.
     * @param id -  ID of the process.
     * @return - GovernanceProcess with basic process information. All other
     *         details are left uninitialized.
     * @see #getProcess(Long)
     */
    GovernanceProcess getProcessInfo(Long id);

    /**
     * Find all governance process that are applicable as default process for
     * specific artifact type. This method uses all supported types including
     * supertypes.
     * @param artifactType -  Artifact type to get processes for.
     * @return - Set of process that are applicable for artifact type.
     */
    Set<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(ArtifactType artifactType);

    /**
     * Find all governance process that are applicable as default process for
     * specific artifact types. This method uses all supported types including
     * supertypes.
     * @param artifactTypes - Set of artifact types to get processes for.
     * @return - Set of process that are applicable for at least one given artifact type.
     */
    Set<GovernanceProcess> findGovernanceProcessForPrimaryArtifactTypes(Collection<ArtifactType> artifactTypes);

    /**
     * Set the default governance process to be used for  an artifact. If the selected
     * governance process is not applicable, then exception is thrown. If the
     * state of the selected process is not published, it is published
     * @param artifact - Artifact to set the governance process to.
     * @param processId - The if of the selected governance process.
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleException -
     *             If the governance process and the primary type do not match.
     */
    void setDefaultProcessForArtifact(ArtifactBase artifact, Long processId);

    /**
     * Find all governance process that are applicable as default process for
     * specific artifact type. This method uses primary type of artifact.
     * Current implementation doesn't use types. It only filters out already added
     * processes.
     * @param primaryArtifactType -  Artifact type to get processes for.
     * @param filter - Filter for matching active process.
     * @param order - Ordering criteria.
     * @param pagination - Pagination criteria.
     * @return - Paginated set of process that are applicable for artifact type.
     */
	PaginatedResult<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(ArtifactType primaryArtifactType,
            StringPropertyFilter filter, Order order, Pagination pagination);

    /**
     * Get the process associated with the specific approval record. This method
     * loads the lazy loaded data.
     * @param record -  The record that is checked for the process.
     * @return - The lazy process loaded for the record, or 'null'
     * @see ApprovalHistoryStorageApi#getHistory
     */
    GovernanceProcess getAssociatedProcess(ApprovalHistoryRecord record);

    /**
     * Check whether process is applicable to primary type of artifact.
     * @param process -
     *            governance process to check.
     * @return - {@code True} if given process is allowed for current
     *         artifact type; {@code False} - otherwise.
     */
    boolean isProcessApplicableTo(GovernanceProcess process, ArtifactBase artifact);

    /**
     * Check whether the process is associated with any artifact or history record.
     * If there is a phantom associated record, its 'association_state' is cleared
     * and false is returned.
     *
     * @param processId -    Process ID.
     * @return  - False if process is not associated or when process is associated, but the associated artifact was deleted (so called phantom association). Otherwise true.
     */
    boolean isAssociated(Long processId);

    /**
     * Find all Governance processes optionally based on Filter and Paging.
     * @param filter - Criteria for finding process.
     * @return - Providing properties Href and Name and all standard properties of artifact. (see {@link LifecycleUtils#getArtifactPropertyNames()}).
     */
     PaginatedResult<Map<String, Object>> findGovernanceProcesses(Pagination pagination, Order order, HibernateQueryFilter filter);
}
