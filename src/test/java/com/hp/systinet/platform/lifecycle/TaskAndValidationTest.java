/*
 * Integration tests that go through the lifecycle service beans for manual tasks, policy
 * validations and approvals that wait for both. Each test instance registers its own technical
 * policy on the policy server; the expectations show that a service named Billing or Billing
 * Service passes it and Payroll fails it. process() builds and saves the standard two-stage
 * process with two tasks and a required validation. approvedWithValidations drives an artifact
 * through approval. Calls must come in order: govern the artifact, approve its tasks, start the
 * approval, schedule the validations, then save their results. The identity set by login decides
 * who a call acts as.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.systinet.platform.lifecycle.exceptions.CannotApproveTrackedManualTaskException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.TaskIsNotTrackedException;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionInfoApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblemType;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskApi;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.manualtask.TaskState;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.NextStage.StageTransition;
import com.hp.systinet.platform.lifecycle.promotion.PromotionApi;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleDetail;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleValidationProgress.ValidationState;
import com.hp.systinet.platform.lifecycle.ui_api.PolicyInfo;
import com.hp.systinet.platform.lifecycle.ui_api.TechnicalPolicyBean;
import com.hp.systinet.platform.lifecycle.ui_api.ValidationUiApi;
import com.hp.systinet.platform.lifecycle.validation.ArtifactLifecycleInfo;
import com.hp.systinet.platform.lifecycle.validation.Validation;
import com.hp.systinet.platform.lifecycle.validation.ValidationApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationApi.ValidationPriority;
import com.hp.systinet.platform.lifecycle.validation.ValidationDefinitionData;
import com.hp.systinet.platform.lifecycle.validation.ValidationPmApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.role.Principal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.systinet.policy.client.PolicyServer;
import org.systinet.policy.client.TechnicalPolicy;
import org.systinet.policy.client.model.ResultCode;

import static org.junit.Assert.*;

public class TaskAndValidationTest extends TestSupport {

    private final ManualTaskApi taskApi = bean(ManualTaskApi.class);
    private final ValidationApi validationApi = bean(ValidationApi.class);
    private final ManageGovernanceApi governanceApi = bean(ManageGovernanceApi.class);
    private final ManageApprovalApi approvalApi = bean(ManageApprovalApi.class);
    /**
     * The uuid in the name keeps each instance's policy distinct on the server; the name filter in
     * the policy listing test relies on this to get a total of exactly 1.
     */
    private final TechnicalPolicy billingNames = new TechnicalPolicy("Billing names " + PropertiesUtil.newUuid(),
            "Services are named Billing", SERVICE, "name", "Billing.*");

    {
        // Runs after the billingNames field initializer, which comes first in the source, so the
        // policy exists before any test method uses it.
        bean(PolicyServer.class).addTechnicalPolicy(billingNames);
    }

    private ManualTaskStateData task(String name, Principal assignee) {
        ManualTaskStateData task = new ManualTaskStateData();
        task.setName(name);
        task.getAssigneeSet().add(assignee);
        return task;
    }

    /**
     * Draft has a task for architects, a task for bob tied to the policy and a required validation
     * of the policy; it moves on to review at any time.
     */
    private GovernanceProcess process() {
        // Tasks go in through taskApi.addTask and receive orders 1 and 2. The validation is added
        // straight into the draft state through ProcessModelTest.addTo, and the save comes last,
        // after all edits.
        GovernanceProcess process = published(process(SERVICE, "draft", "review"));
        process.getState("draft").addNextState(process.getState("review"), StageTransition.ANYTIME);
        taskApi.addTask(process, stage("draft"), task("Review the design", Principal.getGroupPrincipal("architects")));
        ManualTaskStateData checked = task("Check the name", Principal.getUserPrincipal("bob"));
        checked.setTechnicalPolicyUuid(billingNames.getUuid());
        taskApi.addTask(process, stage("draft"), checked);
        ValidationDefinitionData validation = ProcessModelTest.addTo(process.getState("draft"), new ValidationDefinitionData());
        validation.setTechnicalPolicyUuid(billingNames.getUuid());
        validation.setRequired(true);
        bean(ManageProcessApi.class).saveOrUpdateProcess(process);
        return process;
    }

    /**
     * A Billing service whose draft has a validation of the policy for each flag, required or not,
     * after its approval has run the validations.
     */
    private GovernanceRecord approvedWithValidations(boolean... required) {
        // Unlike process(), this adds no manual tasks, so startApproval is not blocked by open
        // tasks.
        GovernanceProcess process = process(SERVICE, "draft", "review");
        for (boolean each : required) {
            ValidationDefinitionData validation = ProcessModelTest.addTo(process.getState("draft"), new ValidationDefinitionData());
            validation.setTechnicalPolicyUuid(billingNames.getUuid());
            validation.setRequired(each);
        }
        GovernanceRecord record = governanceApi.governArtifact(artifact(SERVICE, "Billing"), published(process));
        // Order matters: scheduling finds promotion validations only after the approval has
        // started, and the approval completes when the saved results come in, leaving draft as the
        // last approved state.
        approvalApi.startApproval(record);
        validationApi.schedulePromotionValidations();
        validationApi.saveValidationResults();
        return record;
    }

    /**
     * The stage's own validation is the one without a task id; a task's validation carries the
     * task's id. Returns null when there is none.
     */
    private ValidationRuntimeData stageValidation(GovernanceRecord record) {
        for (ValidationRuntimeData validation : validationApi.findValidationsForArtifact(record.getArtifactUuid())) {
            if (validation.getTaskId() == null) {
                return validation;
            }
        }
        return null;
    }

    @Test
    public void tasksAreDefinedReorderedAndRemoved() {
        GovernanceProcess process = process();
        taskApi.addTask(process, stage("draft"), task("Write the manual", Principal.getUserPrincipal("carol")));
        GovernanceRecord record = governanceApi.governArtifact(artifact(SERVICE, "Billing"), process);
        List<ManualTaskStateData> tasks = taskApi.getTasks(process, stage("draft"));
        // Orders follow the order of addition (1, 2, 3). getTask looks a task up by order number,
        // and lookup by id returns the same instance.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(tasks.get(0).getOrder(), tasks.get(1).getOrder(), tasks.get(2).getOrder()));
        assertSame(tasks.get(1), taskApi.getTask(process, stage("draft"), 2));
        assertSame(tasks.get(2), taskApi.getManualTaskStateDataById(tasks.get(2).getId()));

        // The new order lists task ids as third, first, second. The runtime tasks of the already
        // governed artifact follow the new order.
        taskApi.setNewTaskOrder(process, stage("draft"), Arrays.asList(tasks.get(2).getId(), tasks.get(0).getId(), tasks.get(1).getId()));
        assertEquals("Write the manual", taskApi.getTasks(process, stage("draft")).get(0).getName());
        assertEquals("runtime data follow", "Write the manual", taskApi.findManualTasksForTree(record.getArtifactUuid()).get(0).getName());

        // Removing the task that was originally first renumbers the rest to 1 and 2 without gaps.
        taskApi.removeTask(process, stage("draft"), tasks.get(0).getId());
        assertEquals(Arrays.asList("Write the manual", "Check the name"), Arrays.asList(taskApi.getTask(process, stage("draft"), 1).getName(),
                taskApi.getTask(process, stage("draft"), 2).getName()));
    }

    @Test
    public void assigneesApproveTrackedTasks() {
        GovernanceRecord record = governanceApi.governArtifact(artifact(SERVICE, "Billing"), process());
        Uuid uuid = record.getArtifactUuid();
        ManualTaskData review = taskApi.findManualTasksForTree(uuid, stage("draft")).get(0);
        // The two tracked tasks of the artifact count as pending; the map is keyed by artifact
        // uuid.
        assertEquals(Long.valueOf(2), taskApi.getPendingManualTasksCount(Collections.singleton(uuid)).get(uuid));

        // A user outside the assignee group is refused, and the exception names both the user and
        // the task.
        login("mallory", "developers");
        try {
            taskApi.approveTrackedManualTask(review, true);
            fail();
        } catch (CannotApproveTrackedManualTaskException e) {
            assertEquals("The user mallory is not an assignee of the task Review the design.", e.getMessage());
        }
        login("dave", "architects");
        // A member of the assignee group approves through the base uuid overload. The task records
        // the approver, can promote and moves to COMPLETED, leaving one non-approved tracked task.
        // The paginated listing holds this instance exactly once.
        assertTrue(taskApi.approveTrackedManualTask(review.getBaseUuid(), true));
        assertEquals("dave", review.getApproverUserName());
        assertTrue(review.getCanPromote());
        assertEquals(Collections.singletonList(review), taskApi.findManualTasksForTree(uuid, TaskState.COMPLETED));
        assertEquals(1, taskApi.findNonApprovedTrackedManualTasks(uuid, stage("draft")).size());
        assertEquals(1, taskApi.findAllManualTasks(TaskState.COMPLETED, new Pagination(0, 1000)).getResult().stream()
                .filter(task -> task == review).count());
        assertSame(review, taskApi.getManualTask(review.getId()));

        // The remaining tracked task is the one tied to the policy. Its validation carries the
        // task's id, and the policy lookup returns an (id, name) pair for it.
        ManualTaskData checked = taskApi.findNonApprovedTrackedManualTasks(uuid, stage("draft")).get(0);
        assertEquals(checked.getId(), checked.getValidationRuntimeData().getTaskId());
        assertEquals(Collections.singletonList(new Pair<Long, String>(checked.getId(), "Check the name")),
                validationApi.getManualTasksForArtefactAndPolicy(uuid, billingNames.getUuid()));
        login("alice");
        // The ANYTIME transition lets the artifact move on while this task is still open; after
        // that the task is no longer tracked, so it can be neither approved nor checked for
        // approval.
        bean(PromotionApi.class).nextStage(record, stage("review"));
        login("bob");
        assertFalse(taskApi.canUserApproveTrackedManualTask(checked));
        try {
            taskApi.approveTrackedManualTask(checked, true);
            fail("the artifact has left the stage");
        } catch (TaskIsNotTrackedException expected) {
        }
    }

    @Test
    public void validationsPassAndFailOnThePolicyServer() {
        GovernanceProcess process = process();
        GovernanceRecord billing = governanceApi.governArtifact(artifact(SERVICE, "Billing Service"), process);
        GovernanceRecord payroll = governanceApi.governArtifact(artifact(SERVICE, "Payroll"), process);
        ValidationRuntimeData passing = stageValidation(billing), failing = stageValidation(payroll);

        // While the call context carries the disabled flag, scheduling returns nothing. The flag
        // has to be removed before the next call, which expects both validations to be scheduled.
        bean(CallContext.class).put(LifecycleEventListener.CCTX_VALIDATION_DISABLED, Boolean.TRUE);
        assertTrue(validationApi.scheduleValidation(Arrays.asList(passing, failing), ValidationPriority.USER).isEmpty());
        bean(CallContext.class).remove(LifecycleEventListener.CCTX_VALIDATION_DISABLED);
        // Both required stage validations are picked up and now count as running for the records,
        // for the tree progress and in the per-stage count of (2, 2).
        assertTrue(validationApi.scheduleRequiredValidation().containsAll(Arrays.asList(passing, failing)));
        assertTrue(passing.isValidationRunning());
        assertTrue(bean(GovernanceApi.class).isValidationRunning(Arrays.asList(billing.getId(), payroll.getId())));
        assertEquals(ValidationState.RUNNING, validationApi.getValidationProgressForTree(billing.getArtifactUuid()).getValidationState());
        assertEquals(new Pair<Integer, Integer>(2, 2), bean(ValidationUiApi.class).countValidationsForTree(
                process.getState("draft").getBaseUuid(), billing.getArtifactUuid()));

        // Saving for the Billing tree returns 2 results, the stage validation plus the policy
        // task's. Saving by execution uuid returns just the one validation.
        assertEquals("with the task's", 2, validationApi.saveValidationResultsForTree(billing.getArtifactUuid()).size());
        assertEquals(Collections.singletonList(failing), validationApi.saveValidationResult(failing.getValidationUuid()));
        // The matching name passes and allows promotion. The other name fails, is listed as
        // failed, and blocks the start of an approval, since compliance with the policy is
        // required.
        assertEquals(ResultCode.PASSED, passing.getLastValidationStatusAsEnum());
        assertTrue(passing.getCanPromote());
        assertEquals(ResultCode.FAILED, failing.getLastValidationStatusAsEnum());
        assertEquals(Collections.singletonList(failing), validationApi.findFailedValidationsForArtifact(payroll.getArtifactUuid()));
        assertFalse(bean(ApprovalApi.class).canStartApproval(payroll));
        assertTrue(validationApi.isPolicyComplianceRequired(payroll.getArtifactUuid(), billingNames.getUuid()));

        // Each change only shows in the status after a new schedule and save: marking the policy
        // as compliant turns the result into PASSED, and removing the association brings back
        // FAILED.
        validationApi.markPolicyAsCompliant(failing);
        validationApi.scheduleValidation(Collections.singletonList(failing), ValidationPriority.USER);
        validationApi.saveValidationResults();
        assertEquals(ResultCode.PASSED, failing.getLastValidationStatusAsEnum());
        validationApi.removePolicyAssociation(failing);
        validationApi.scheduleValidation(Collections.singletonList(failing), ValidationPriority.USER);
        validationApi.saveValidationResults();
        assertEquals(ResultCode.FAILED, failing.getLastValidationStatusAsEnum());
        // The definition is found through the runtime data's stage data uuid and reports the
        // policy's name.
        assertEquals(billingNames.getName(), validationApi.getValidationDefinitionData(failing.getStageDataUuid()).getPolicyName());
    }

    @Test
    public void approvalWaitsForTasksAndValidations() {
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        GovernanceRecord record = governanceApi.governArtifact(artifact, process());
        // Open tracked tasks make startApproval throw.
        try {
            approvalApi.startApproval(record);
            fail("open tasks");
        } catch (LifecycleException expected) {
        }
        // The login is one user who is both the named assignee of the policy task and a member of
        // the group assigned to the other task, so both approvals succeed.
        for (ManualTaskData task : taskApi.findManualTasksForTree(artifact.get_uuid())) {
            login("bob", "architects");
            taskApi.approveTrackedManualTask(task, true);
        }
        login("alice");
        approvalApi.startApproval(record);
        // approve returns false while the validations have not yet passed.
        assertFalse("validations still to pass", approvalApi.approve(record));

        // Two promotion validations are scheduled, the stage's and the task's. Once their results
        // are saved, draft becomes the last approved state without another approve call.
        assertEquals(2, validationApi.schedulePromotionValidations().size());
        validationApi.saveValidationResults();
        assertEquals(stage("draft"), record.getLastApprovedState());
        assertEquals(ValidationState.FINISHED, validationApi.getValidationProgressForTree(artifact.get_uuid()).getValidationState());

        // The same flow for a name that fails the policy ends with a REJECTED approval,
        // VALIDATION_FAILED as the first promotion problem, and two policy entries in the
        // lifecycle detail.
        ArtifactBase payroll = artifact(SERVICE, "Payroll");
        GovernanceRecord failing = governanceApi.governArtifact(payroll, process());
        for (ManualTaskData task : taskApi.findManualTasksForTree(payroll.get_uuid())) {
            login("bob", "architects");
            taskApi.approveTrackedManualTask(task, true);
        }
        login("alice");
        approvalApi.startApproval(failing);
        validationApi.schedulePromotionValidations();
        validationApi.saveValidationResults();
        assertEquals(ApprovalStatus.REJECTED, bean(ApprovalApi.class).getLastApprovalHistoryRecord(payroll.get_uuid()).getStatus());
        assertEquals(PromotionProblemType.VALIDATION_FAILED,
                bean(PromotionInfoApi.class).getFailedPromotionReasons(payroll.get_uuid()).get(0).getType());
        assertEquals(2, bean(GovernanceApi.class).getLifecycleDetail(payroll.get_uuid()).getPolicyRuntimeData().size());
    }

    @Test
    public void anOptionalValidationDoesNotHoldTheApprovalBack() {
        // With one required and one optional validation, the approval still completes and records
        // draft as the last approved state.
        assertEquals(stage("draft"), approvedWithValidations(true, false).getLastApprovedState());
    }

    @Test
    public void theLifecycleDetailShowsPoliciesAndTheLastApproval() {
        GovernanceRecord record = approvedWithValidations(true);
        LifecycleDetail detail = bean(GovernanceApi.class).getLifecycleDetail(record.getArtifactUuid());

        // The requester is the user current when the approval started, and the start date is
        // recorded.
        assertEquals("alice", detail.getApprovalRequestedBy());
        assertNotNull(detail.getApprovalStartDate());
        assertEquals(1, detail.getPolicyInfoSet().size());
        PolicyInfo info = detail.getPolicyInfoSet().iterator().next();
        assertEquals(billingNames.getName(), info.getPolicy().getName());
        // The policy info lists the validated artifact by name, reports it as required and
        // finished, and holds the same runtime data as the detail's list.
        assertEquals(Collections.singleton("Billing"), info.getArtifacts());
        assertEquals(ResultCode.PASSED, info.getValidationStatus());
        assertTrue(info.isRequired() && !info.isRunning());
        assertEquals(new HashSet<Object>(detail.getPolicyRuntimeData()), info.getRuntimeData());
        assertEquals(billingNames.getDescription(), detail.getPolicyRuntimeData().get(0).getPolicyDescription());
    }

    @Test
    public void policiesAreListedAndValidationsShownToThePolicyManager() {
        // Filters on the unique policy name, sorted by name ascending, first page of five; the
        // total count is exactly 1.
        PaginatedResult<TechnicalPolicyBean> page = bean(ValidationUiApi.class).listTechnicalPolicies(
                new HibernateQueryFilter().add("name", billingNames.getName()), new Order("name", true), new Pagination(0, 5));
        assertEquals(1, page.getTotalCount());
        assertEquals(billingNames.getUuid(), page.getResult().get(0).getId());

        ArtifactBase artifact = artifact(SERVICE, "Billing");
        governanceApi.governArtifact(artifact, process());
        ValidationPmApi pmApi = bean(ValidationPmApi.class);
        // This API takes artifact uuids as strings. The two validations are the stage's and the
        // task's, both rooted at the artifact.
        List<Validation> validations = pmApi.getValidations(Collections.singletonList(artifact.get_uuid().toString()));
        assertEquals(2, validations.size());
        assertEquals(artifact.get_uuid(), validations.get(0).getRootUuid());
        assertEquals(billingNames.getUuid(), validations.get(0).getTechnicalPolicyUuid());
        // The unfiltered list can include validations left by other tests, so only a lower bound
        // is checked.
        assertTrue(pmApi.getValidations().size() >= 2);
        ArtifactLifecycleInfo info = pmApi.getArtifactLifecycleInfo(artifact.get_uuid().toString());
        // A governed root artifact lists its own uuid as the only tree member, and a random uuid
        // reports as not governed.
        assertTrue(info.isGoverned() && info.isRootArtifact());
        assertEquals(Collections.singletonList(artifact.get_uuid().toString()), info.getGovernanceTreeInfo().getSubArtifactUuids());
        assertFalse(pmApi.getArtifactLifecycleInfo(PropertiesUtil.newUuid().toString()).isGoverned());
    }
}
