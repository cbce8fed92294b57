/*
 * Counts validation runs as they are registered, one call at a time, and derives an overall state
 * from those counters. Each registration raises the total, and it raises the finished and
 * not-applicable counts according to the run's data.
 */
package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;

import org.systinet.policy.client.model.ResultCode;

public class LifecycleValidationProgress {

    public enum ValidationState {
        NOT_APPLICABLE, RUNNING, FINISHED
    }


    private int totalValidations = 0;
    private int finishedValidations = 0;
    private int notApplicable = 0;

    /**
     * Any unfinished run gives RUNNING. If every run is finished and all of them were
     * NOT_APPLICABLE, the result is NOT_APPLICABLE, otherwise FINISHED. For example, 3 total, 3
     * finished and 1 not applicable gives FINISHED. With nothing registered all counts are 0, so
     * the result is NOT_APPLICABLE.
     */
    public ValidationState getValidationState() {
        ValidationState validationState = null;
        if (totalValidations != finishedValidations) {
            validationState = ValidationState.RUNNING;
        } else if (finishedValidations == totalValidations) {
            if (finishedValidations == notApplicable) {
                validationState = ValidationState.NOT_APPLICABLE;
            } else {
                validationState = ValidationState.FINISHED;
            }
        }
        return validationState;
    }

    public int getTotalValidations() {
        return totalValidations;
    }

    public int getFinishedValidations() {
        return finishedValidations;
    }

    public void registerValidation(ValidationRuntimeData vrtd) {
        totalValidations++;
        if (!vrtd.isValidationRunning()) {
            finishedValidations++;
            // The result code is read only for runs that are no longer running.
            if (vrtd.getLastValidationStatusAsEnum().equals(ResultCode.NOT_APPLICABLE)) {
                notApplicable++;
            }
        }
    }
}
