/*
 * Checks runtime data created from stage definitions for one governed artifact. It covers manual
 * task data and validation runtime data: how they follow a changed definition, survive
 * serialization and are replicated. It also covers how running and failed states are derived and
 * how LifecycleValidationProgress totals them. JUnit 4 creates a new instance for each test
 * method, so each test gets its own record in the review stage with a fresh uuid, and every
 * createData call uses that record.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleValidationProgress;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleValidationProgress.ValidationState;
import com.hp.systinet.platform.lifecycle.validation.ValidationDefinitionData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.role.Principal;

import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang.SerializationUtils;
import org.junit.Test;
import org.systinet.policy.client.model.ResultCode;

import static org.junit.Assert.*;

public class RuntimeDataTest extends TestSupport {

    private final GovernanceRecord record = new GovernanceRecord();

    {
        // Runs once per test instance, after the record field is initialized, and before any test
        // method reads the record.
        record.setArtifactUuid(PropertiesUtil.newUuid());
        record.setState(stage("review"));
    }

    /**
     * Each call builds a separate required definition with a fresh policy uuid and creates its
     * runtime data for the shared record, so two calls give independent validations.
     */
    private ValidationRuntimeData validation() {
        ValidationDefinitionData definition = new ValidationDefinitionData();
        definition.setTechnicalPolicyUuid(PropertiesUtil.newUuid());
        definition.setRequired(true);
        return (ValidationRuntimeData) definition.createData(record);
    }

    @Test
    public void manualTaskDataFollowsItsDefinition() {
        ManualTaskStateData definition = new ManualTaskStateData();
        definition.setName("Write the design");
        definition.setOrder(2);
        definition.getAssigneeSet().add(Principal.getGroupPrincipal("architects"));

        // The task takes its name and assignees from the definition, its stage from the record,
        // and the definition's base uuid as its stage data uuid.
        ManualTaskData task = (ManualTaskData) definition.createData(record);
        assertEquals("Write the design", task.getName());
        assertEquals(stage("review"), task.getState());
        assertEquals(definition.getBaseUuid(), task.getStageDataUuid());
        assertEquals(Collections.singleton(Principal.getGroupPrincipal("architects")), task.getSecurityAssignees());

        definition.setName("Review the design");
        definition.setVersion(2);
        // update pulls the changed name and version from the definition into the existing task
        // instead of creating a new one.
        task.update(definition);
        assertEquals("Review the design", task.getName());
        assertEquals(Integer.valueOf(2), task.getStageDataVersion());
        // SerializationUtils.clone needs every reachable field to be Serializable, and the result
        // must be equal to the original, so equality compares values.
        assertEquals("same data once serialized", task, SerializationUtils.clone(task));

        task.setValidation(new HashSet<ValidationRuntimeData>(Collections.singleton(validation())));
        task.setCanPromote(true);
        // The replica is not equal to the original but keeps the name and the promote flag. Its
        // validation runtime data is a separate object, while the policy uuid stays the same.
        ManualTaskData copy = (ManualTaskData) task.replicate();
        assertNotEquals(task, copy);
        assertEquals("Review the design", copy.getName());
        assertTrue(copy.getCanPromote());
        assertNotSame(task.getValidationRuntimeData(), copy.getValidationRuntimeData());
        assertEquals(task.getTechnicalPolicyUuid(), copy.getTechnicalPolicyUuid());
    }

    @Test
    public void validationStatesOfATask() {
        ValidationRuntimeData validation = validation();
        // A fresh required validation can start a promotion, cannot promote yet, and is not
        // running.
        assertTrue(validation.getCanStartPromotion());
        assertFalse(validation.getCanPromote());
        assertFalse(validation.isValidationRunning());

        // Setting an execution uuid alone makes the validation count as running. The task reports
        // running through its validation and exposes the same uuid.
        validation.setValidationUuid(PropertiesUtil.newUuid());
        assertTrue(validation.isValidationRunning());

        ManualTaskData task = new ManualTaskData();
        task.setValidation(new HashSet<ValidationRuntimeData>(Collections.singleton(validation)));
        assertTrue(task.isValidationRunning());
        assertEquals(validation.getValidationUuid(), task.getValidationExecutionUuid());
        assertFalse("still running", task.validationFailed());

        // The result code is stored as its ordinal. Once a status is present the validation is no
        // longer running. The task counts as failed while it cannot promote and stops counting as
        // failed once promotion is allowed.
        validation.setLastValidationStatus(ResultCode.NOT_APPLICABLE.ordinal());
        assertFalse(task.isValidationRunning());
        assertTrue(task.validationFailed());
        task.setCanPromote(true);
        assertFalse(task.validationFailed());
    }

    @Test
    public void validationProgress() {
        LifecycleValidationProgress progress = new LifecycleValidationProgress();
        // A progress with nothing registered reports NOT_APPLICABLE.
        assertEquals(ValidationState.NOT_APPLICABLE, progress.getValidationState());

        ValidationRuntimeData notApplicable = validation();
        notApplicable.setLastValidationStatus(ResultCode.NOT_APPLICABLE.ordinal());
        progress.registerValidation(notApplicable);
        assertEquals(ValidationState.NOT_APPLICABLE, progress.getValidationState());

        ValidationRuntimeData running = validation();
        running.setValidationUuid(PropertiesUtil.newUuid());
        // One running validation among those registered makes the whole progress RUNNING.
        progress.registerValidation(running);
        assertEquals(ValidationState.RUNNING, progress.getValidationState());

        running.setLastValidationStatus(ResultCode.PASSED.ordinal());
        // Double-brace initialization: an anonymous subclass registers both validations in its
        // instance initializer, using the effectively final locals. This new progress, built after
        // the status change, reports FINISHED.
        assertEquals(ValidationState.FINISHED, new LifecycleValidationProgress() {{
            registerValidation(notApplicable);
            registerValidation(running);
        }}.getValidationState());
        // The original progress counts two registrations, of which one is finished.
        assertEquals(2, progress.getTotalValidations());
        assertEquals(1, progress.getFinishedValidations());
    }
}
