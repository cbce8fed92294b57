package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleValidationProgress;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;

/**
 * Policy compliance validation API.
 * <p />
 * Method implementation is expected to be transactional.
 */
public interface ValidationApi {

    /**
     * Schedules given validations for execution ASAP.
     * @param validations validations to schedule
     * @param priority  tells if validations are initiated by user or by system
     * @return UUIDs of validations created at Catalog server.
     */
    List<Uuid> scheduleValidation(List<ValidationRuntimeData> validations, ValidationPriority priority) throws LifecycleException;

    /**
     * Schedules all missing validations required to start promotion.
     * @return List of created validations
     */
    List<ValidationRuntimeData> scheduleRequiredValidation();

    /**
     * Schedules all missing validations required for promotion.
     * @return List of created validations
     */
    List<ValidationRuntimeData> schedulePromotionValidations();

    /**
     * Checks whether remote validations are finished for all runtimeData and stores their result locally.
     * @return List of validations for which results were fetched
     */
    List<ValidationRuntimeData> saveValidationResults();

    /**
     * Returns list of validations for an artifact.
     * @param artifactUuid UUID of an artifact
     * @return List of validations for an artifact
     */
    List<ValidationRuntimeData> findValidationsForArtifact(Uuid artifactUuid);

    /**
     * Returns failed validations for an artifact. No transaction attribute is set.
     * @param artifactUuid UUID of an artifact
     * @return List of failed validations for an artifact
     */
    List<ValidationRuntimeData> findFailedValidationsForArtifact(Uuid artifactUuid);

    /**
     * Returns list of validations for an root artifact and all its subtree artifacts. No transaction attribute is set.
     * @param rootArtifactUuid UUID of an root artifact
     * @return List of validations for an artifact
     */
    List<ValidationRuntimeData> findValidationsForTree(Uuid rootArtifactUuid);

    /**
     * Checks whether remote validations are finished for all artifacts and its subtree artifacts
     * and stores their result locally.
     * @param rootArtifact UUID of the root artifact
     * @return List of validations for which results were fetched
     */
    List<ValidationRuntimeData> saveValidationResultsForTree(Uuid rootArtifact);

    /**
     * Fetches validation results from remote based on the the given runtimeData.
     */
    List<ValidationRuntimeData> saveValidationResult(Uuid validationUuid);
    
    /**
     * Fetches validation results from remote based on the the given runtimeData.
     */
    ValidationRuntimeData saveValidationResult(Uuid validationUuid, Long taskId);

    /**
     * Send policy association to the remote based on runtimeData data.
     */
    void markPolicyAsCompliant(ValidationRuntimeData data);

    /**
     * Remove policy association from prime repository based on runtimeData data.
     * No transaction attribute is set.
     */
    void removePolicyAssociation(ValidationRuntimeData data);

    /**
     * Translate good old validation data stored in repository_SNF to something more convenient.
     */
    ValidationDefinitionData getValidationDefinitionData(Uuid stateDefinitionUuid);

    /**
     * Checks whether the artifact is required to have association with given policy
     * to be allowed to start promotion request
     *
     * @param artifactUuid root artifact uuid
     * @param policyUuid technical policy UUID to be tested
     * @return True if artfact requires the policy association to be allowed to start a promotion request.
     */
    boolean isPolicyComplianceRequired(Uuid artifactUuid, Uuid policyUuid);

    /**
     * Retrieves ID and name of all manual tasks which are referred in policy validations
     * runtime data for the given artifact and technical policy.
     *
     * @return list of manual tasks. Never null.
     */
    List<Pair<Long, String>> getManualTasksForArtefactAndPolicy(Uuid artefactUuid, Uuid technicalPolicyUuid);

    /**
     * Finds definition data for policy validations specified at given process and stage.
     * @param governanceProcess governance process
     * @param stage stage of the process
     * @return List of validation definition data matching specified process and stage.
     */
    List<ValidationDefinitionData> getValidationDefinitionDataOnProcessAndStage(GovernanceProcess governanceProcess, Category stage);

    /**
     * Returns simple validation progress for given root artifact.
     * @param rootArtifactUuid UUID of root artifact of a lifecycle tree
     * @return validation progress for given root artifact or null if no validations are found for artifacts in the tree
     */
    LifecycleValidationProgress getValidationProgressForTree(Uuid rootArtifactUuid);

    /**
     * Passed to scheduleValidation to mark who started the validations. USER means a user started
     * them; TASK means the system did. Keep the names as they are, since callers refer to these
     * constants directly.
     */
    enum ValidationPriority {
        USER, TASK
    }
}
