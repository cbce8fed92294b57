/*
 * Sends validations to the policy server and stores their results. Scheduling records the run uuid
 * the server returns, with an UNKNOWN status, and a transition uuid for records being promoted.
 * Saving polls the server for every running validation it is given. It turns each known result
 * into the last result and clears the run, then groups the in-transition ones by tree root and
 * approves or fails each root once. Each query goes through validations(), which keeps only the
 * current-stage data of records the store still holds. The policy server comes through its setter
 * and is used by nearly every method.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleValidationProgress;
import com.hp.systinet.platform.lifecycle.ui_api.PolicyInfo;
import com.hp.systinet.platform.lifecycle.ui_api.TechnicalPolicyBean;
import com.hp.systinet.platform.lifecycle.validation.ValidationApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationDefinitionData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.systinet.policy.client.PolicyServer;
import org.systinet.policy.client.TechnicalPolicy;
import org.systinet.policy.client.model.ResultCode;

/**
 * Validates artifacts against technical policies on the policy server the context names. The
 * validations of an artifact are the ValidationRuntimeData of its current stage; one runs from
 * its scheduling until its result is saved. A result lets the stage's approval start and finish
 * when it passed, did not apply, or the validation is not required. Saved results of a running
 * approval fail it when a required validation failed, else approve it if it now may.
 */
public class ValidationApiImpl implements ValidationApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private CallContext callContext;
    @Autowired
    private ManageApprovalApi manageApprovalApi;
    @Autowired
    private LifecycleEventListenerManager eventListenerManager;

    /**
     * Set through setPolicyServer, not autowired, so it must be set before any validation or
     * policy lookup.
     */
    private PolicyServer policyServer;

    public void setPolicyServer(PolicyServer policyServer) {
        this.policyServer = policyServer;
    }

    PolicyServer getPolicyServer() {
        return policyServer;
    }

    /**
     * Nothing is scheduled while the call context disables validation. The priority does not
     * change the order on the in-memory server.
     */
    public List<Uuid> scheduleValidation(List<ValidationRuntimeData> validations, ValidationPriority priority) throws LifecycleException {
        List<Uuid> uuids = new ArrayList<Uuid>();
        // Only a value equal to Boolean.TRUE disables validation; an absent or false value lets it
        // run.
        if (Boolean.TRUE.equals(callContext.get(LifecycleEventListener.CCTX_VALIDATION_DISABLED))) {
            return uuids;
        }
        for (ValidationRuntimeData validation : validations) {
            ArtifactBase artifact = repositoryService.getArtifact(validation.getGovernanceRecord().getArtifactUuid(),
                    ArtifactPartSelector.NO_RELATIONS);
            // A deleted artifact stops the whole batch with an exception; validations earlier in
            // the list stay scheduled and saved.
            if (artifact == null) {
                throw new LifecycleException(new L10nLifecycle("governance_result_ARTIFACT_DELETED",
                        new Object[]{validation.getGovernanceRecord().getArtifactUuid()}));
            }
            // The returned uuid identifies this run, and save later asks the server for its result
            // under it.
            Uuid uuid = policyServer.validate(artifact, validation.getTechnicalPolicyUuid());
            validation.setValidationUuid(uuid);
            // The status stays UNKNOWN until save stores the server's result.
            validation.setLastValidationStatus(ResultCode.UNKNOWN.ordinal());
            // For a record being promoted, the run is also remembered as the transition's
            // validation.
            if (validation.getGovernanceRecord().getInTransition()) {
                validation.setTransitionValidationUuid(uuid);
            }
            store.saveRuntimeData(validation);
            uuids.add(uuid);
        }
        return uuids;
    }

    /**
     * Required validations never run, of records at rest.
     */
    public List<ValidationRuntimeData> scheduleRequiredValidation() {
        // Never run means no last validation uuid. Records in transition are left to
        // schedulePromotionValidations.
        return schedule(validations(data -> Boolean.TRUE.equals(data.getRequired()) && data.getLastValidationUuid() == null
                && !data.isValidationRunning() && !data.getGovernanceRecord().getInTransition()));
    }

    /**
     * Required validations of records in transition that have not passed and do not run.
     */
    public List<ValidationRuntimeData> schedulePromotionValidations() {
        // Failed or unknown results are run again during a promotion, but a validation still
        // running is not started twice.
        return schedule(validations(data -> Boolean.TRUE.equals(data.getRequired()) && data.getGovernanceRecord().getInTransition()
                && data.getLastValidationStatusAsEnum() != ResultCode.PASSED && !data.isValidationRunning()));
    }

    private List<ValidationRuntimeData> schedule(List<ValidationRuntimeData> validations) {
        // When scheduling returns no uuids, because validation is disabled or nothing matched, an
        // empty list is returned instead of the candidates.
        return scheduleValidation(validations, ValidationPriority.TASK).isEmpty() ? new ArrayList<ValidationRuntimeData>() : validations;
    }

    /**
     * The validations of the current stages of records still governed.
     */
    List<ValidationRuntimeData> validations(Predicate<ValidationRuntimeData> condition) {
        // The identity check keeps only data whose record object is the one the store now holds
        // for that artifact. Data of a record since replaced or removed drops out, as does data of
        // stages the record has left.
        return store.findRuntimeData(ValidationRuntimeData.class, data -> data.getState().equals(data.getGovernanceRecord().getState())
                && store.getRecord(data.getGovernanceRecord().getArtifactUuid()) == data.getGovernanceRecord() && condition.test(data));
    }

    public List<ValidationRuntimeData> saveValidationResults() {
        // Every current validation is passed to save, which polls only those that run.
        return save(validations(data -> true));
    }

    /**
     * Stores the results the server has for the running validations among the given ones.
     */
    private List<ValidationRuntimeData> save(List<ValidationRuntimeData> validations) {
        List<ValidationRuntimeData> saved = new ArrayList<ValidationRuntimeData>();
        Map<GovernanceRecord, Boolean> promotions = new LinkedHashMap<GovernanceRecord, Boolean>();
        for (ValidationRuntimeData validation : validations) {
            // A validation not running is treated as UNKNOWN and skipped. An UNKNOWN from the
            // server means the run has not finished, so it stays running for a later poll.
            ResultCode result = validation.isValidationRunning() ? policyServer.getResult(validation.getValidationUuid()) : ResultCode.UNKNOWN;
            if (result != ResultCode.UNKNOWN) {
                // A validation that is not required passes whatever its result, so a FAILED
                // optional policy does not block; a FAILED required one does.
                boolean passed = result == ResultCode.PASSED || result == ResultCode.NOT_APPLICABLE
                        || !Boolean.TRUE.equals(validation.getRequired());
                validation.setLastValidationStatus(result.ordinal());
                // The run uuid moves to the last uuid and the running one is cleared, which ends
                // the run.
                validation.setLastValidationUuid(validation.getValidationUuid());
                validation.setValidationUuid(null);
                // Both the start and the finish of the stage's approval follow the same outcome.
                validation.setCanStartPromotion(passed);
                validation.setCanPromote(passed);
                store.saveRuntimeData(validation);
                saved.add(validation);
                GovernanceRecord record = validation.getGovernanceRecord();
                if (record.getInTransition()) {
                    // Results are combined per tree root with logical AND. For example, if root
                    // R's tree saves PASSED and a required FAILED, true AND false gives false, so
                    // approvalFailed(R) is called. Roots are kept in the order of their first
                    // saved result.
                    promotions.merge(store.getRecord(record.getRootArtifactUuid()), passed, Boolean::logicalAnd);
                }
            }
        }
        for (Map.Entry<GovernanceRecord, Boolean> promotion : promotions.entrySet()) {
            // The event fires once per root before its approval is decided, and only for roots
            // with a newly saved result.
            eventListenerManager.callEventListeners(LifecycleEventType.PROMOTION_POLICIES_VALIDATED, promotion.getKey());
            if (promotion.getValue()) {
                manageApprovalApi.approve(promotion.getKey());
            } else {
                manageApprovalApi.approvalFailed(promotion.getKey());
            }
        }
        return saved;
    }

    public List<ValidationRuntimeData> findValidationsForArtifact(Uuid artifactUuid) {
        return validations(data -> artifactUuid.equals(data.getGovernanceRecord().getArtifactUuid()));
    }

    public List<ValidationRuntimeData> findFailedValidationsForArtifact(Uuid artifactUuid) {
        return validations(data -> artifactUuid.equals(data.getGovernanceRecord().getArtifactUuid())
                && data.getLastValidationStatusAsEnum() == ResultCode.FAILED);
    }

    public List<ValidationRuntimeData> findValidationsForTree(Uuid rootArtifactUuid) {
        return validations(data -> rootArtifactUuid.equals(data.getGovernanceRecord().getRootArtifactUuid()));
    }

    public List<ValidationRuntimeData> saveValidationResultsForTree(Uuid rootArtifact) {
        return save(findValidationsForTree(rootArtifact));
    }

    public List<ValidationRuntimeData> saveValidationResult(Uuid validationUuid) {
        // Only a running validation carries this uuid, since save clears it when the result is
        // stored.
        return save(validations(data -> validationUuid.equals(data.getValidationUuid())));
    }

    public ValidationRuntimeData saveValidationResult(Uuid validationUuid, Long taskId) {
        List<ValidationRuntimeData> saved = save(validations(data -> validationUuid.equals(data.getValidationUuid())
                && taskId.equals(data.getTaskId())));
        // Null when no validation of that task runs under that uuid, or when the server has no
        // result yet.
        return saved.isEmpty() ? null : saved.get(0);
    }

    /**
     * The server then passes the artifact on that policy.
     */
    public void markPolicyAsCompliant(ValidationRuntimeData data) {
        // Sets compliance to true; removePolicyAssociation calls the same server method with
        // false.
        policyServer.setCompliant(data.getGovernanceRecord().getArtifactUuid(), data.getTechnicalPolicyUuid(), true);
    }

    public void removePolicyAssociation(ValidationRuntimeData data) {
        policyServer.setCompliant(data.getGovernanceRecord().getArtifactUuid(), data.getTechnicalPolicyUuid(), false);
    }

    /**
     * The definition with that uuid, with its policy's name and description from the server.
     */
    public ValidationDefinitionData getValidationDefinitionData(Uuid stateDefinitionUuid) {
        // The first matching definition is returned, and that object itself gets the policy's name
        // and description.
        for (ValidationDefinitionData definition : store.findStateData(ValidationDefinitionData.class,
                data -> data.getBaseUuid().equals(stateDefinitionUuid))) {
            TechnicalPolicy policy = policyServer.getTechnicalPolicy(definition.getTechnicalPolicyUuid());
            // For a policy the server does not know, the name and description are left as they
            // were.
            if (policy != null) {
                definition.setPolicyName(policy.getName());
                definition.setPolicyDescription(policy.getDescription());
            }
            return definition;
        }
        return null;
    }

    /**
     * One info per technical policy of the validations, which get the policy's name and
     * description: the artifacts' names, the gravest status (FAILED over PASSED over
     * NOT_APPLICABLE), whether one runs and one is required, and the uuids of the validations on
     * the server.
     */
    Set<PolicyInfo> getPolicyInfos(List<ValidationRuntimeData> validations) {
        // Validations are grouped by technical policy uuid, so each policy costs a single server
        // lookup.
        Map<Uuid, Set<ValidationRuntimeData>> byPolicy = new LinkedHashMap<Uuid, Set<ValidationRuntimeData>>();
        for (ValidationRuntimeData validation : validations) {
            byPolicy.computeIfAbsent(validation.getTechnicalPolicyUuid(), uuid -> new HashSet<ValidationRuntimeData>()).add(validation);
        }
        Set<PolicyInfo> infos = new HashSet<PolicyInfo>();
        for (Map.Entry<Uuid, Set<ValidationRuntimeData>> entry : byPolicy.entrySet()) {
            TechnicalPolicy policy = policyServer.getTechnicalPolicy(entry.getKey());
            // For an unknown policy the bean has a null name and description, and these nulls are
            // written into its validations.
            TechnicalPolicyBean bean = policy == null ? new TechnicalPolicyBean(entry.getKey(), null, null)
                    : new TechnicalPolicyBean(entry.getKey(), policy.getName(), policy.getDescription());
            Set<String> artifacts = new HashSet<String>();
            Set<Uuid> validationUuids = new HashSet<Uuid>();
            ResultCode status = ResultCode.UNKNOWN;
            boolean running = false;
            boolean required = false;
            for (ValidationRuntimeData validation : entry.getValue()) {
                validation.setPolicyName(bean.getName());
                validation.setPolicyDescription(bean.getDescription());
                // Each validation loads its artifact from the repository; the name set merges
                // artifacts with equal names.
                artifacts.add(repositoryService.getArtifact(validation.getGovernanceRecord().getArtifactUuid(),
                        ArtifactPartSelector.NO_RELATIONS).get_name());
                // A running validation reports its current run, and any other reports its last
                // one; a validation never run adds no uuid.
                Uuid validationUuid = validation.isValidationRunning() ? validation.getValidationUuid() : validation.getLastValidationUuid();
                if (validationUuid != null) {
                    validationUuids.add(validationUuid);
                }
                // Starting from UNKNOWN, a status replaces the current one only when it is
                // declared later in ResultCode.
                if (validation.getLastValidationStatusAsEnum().compareTo(status) > 0) {
                    status = validation.getLastValidationStatusAsEnum();
                }
                running = running || validation.isValidationRunning();
                required = required || Boolean.TRUE.equals(validation.getRequired());
            }
            PolicyInfo info = new PolicyInfo(bean, artifacts, status, validationUuids);
            info.setRunning(running);
            info.setRequired(required);
            info.setRuntimeData(entry.getValue());
            infos.add(info);
        }
        return infos;
    }

    /**
     * Required when a required validation of the tree's current stage asks for that policy.
     */
    public boolean isPolicyComplianceRequired(Uuid artifactUuid, Uuid policyUuid) {
        // The artifact is compared with the tree root, so this answers for a tree, looking only at
        // its current stages.
        return !validations(data -> artifactUuid.equals(data.getGovernanceRecord().getRootArtifactUuid())
                && policyUuid.equals(data.getTechnicalPolicyUuid()) && Boolean.TRUE.equals(data.getRequired())).isEmpty();
    }

    public List<Pair<Long, String>> getManualTasksForArtefactAndPolicy(Uuid artefactUuid, Uuid technicalPolicyUuid) {
        List<Pair<Long, String>> tasks = new ArrayList<Pair<Long, String>>();
        // The store is searched directly, not through validations(), so validations of any stage
        // and of any record are included.
        for (ValidationRuntimeData validation : store.findRuntimeData(ValidationRuntimeData.class, data -> data.getTaskId() != null
                && artefactUuid.equals(data.getGovernanceRecord().getArtifactUuid()) && technicalPolicyUuid.equals(data.getTechnicalPolicyUuid()))) {
            // Each ManualTaskData whose id equals the validation's task id yields one pair of id
            // and name.
            for (ManualTaskData task : store.findRuntimeData(ManualTaskData.class, data -> validation.getTaskId().equals(data.getId()))) {
                tasks.add(new Pair<Long, String>(task.getId(), task.getName()));
            }
        }
        return tasks;
    }

    public List<ValidationDefinitionData> getValidationDefinitionDataOnProcessAndStage(GovernanceProcess governanceProcess, Category stage) {
        // These are the definitions of the stage in the process, not runtime data of any artifact.
        return LifecycleStore.stateData(governanceProcess.getState(stage), ValidationDefinitionData.class);
    }

    public LifecycleValidationProgress getValidationProgressForTree(Uuid rootArtifactUuid) {
        List<ValidationRuntimeData> validations = findValidationsForTree(rootArtifactUuid);
        // A tree without current validations gives null rather than an empty progress.
        if (validations.isEmpty()) {
            return null;
        }
        LifecycleValidationProgress progress = new LifecycleValidationProgress();
        for (ValidationRuntimeData validation : validations) {
            progress.registerValidation(validation);
        }
        return progress;
    }
}
