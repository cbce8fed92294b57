package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * Reports success or failure of a governance request for an artifact.
 */
public class GovernanceResult {
    
    /**
     * Only uuid is set by every constructor. The record may be null, and result is null after the
     * one-argument constructor until setResultCode is called.
     */
    private GovernanceRecord record;
    private Uuid uuid;
    private ResultCode result;
    
    /**
     * Enumeration of possible result codes.
     */
    public enum ResultCode {
        
        /**
         * Governance creation succeeded.
         */
        SUCCESS,
        /**
         * Governance creation failed.
         */
        FAILURE, 
        /**
		 * No write permission for the artifact.
		 */
		NO_WRITE_PERMISSION,
	    /**
	     * Process is not specified and there is no default process for the artifact.
	     */
	    NO_DEFAULT_PROCESS,
        /**
         * Artifact already governed.
         */
        GOVERNED,
        /**
         * Artifact not governed.
         */
        NOT_GOVERNED,
        /**
         * Action not allowed.
         */
        NOT_ALLOWED,
        /**
         * Artifact was deleted.
         */
        ARTIFACT_DELETED,
        /**
         * Artifact is in transition.
         */
        IN_TRANSITION,
        /**
         * Governance process is not compatible with the artifact (belongs to a different artifact type).
         */
        NOT_COMPATIBLE,
        /**
         * Secondary artifact.
         */
        SECONDARY_ARTIFACT,
        /**
         * Not administrator. 
         */
        NOT_ADMIN
    }

    /**
     * Leaves the result code and record null.
     */
    public GovernanceResult(Uuid uuid) {
        this.uuid = uuid;
    }

    public GovernanceResult(Uuid uuid, ResultCode result) {
        this.uuid = uuid;
        this.result = result;
    }

    public GovernanceResult(Uuid uuid, ResultCode result, GovernanceRecord record) {
        this.uuid = uuid;
        this.result = result;
        this.record = record;
    }

    public void setGovernanceRecord(GovernanceRecord record) {
        this.record = record;
    }

    /**
     * Gets the created governance record.
     */
    public GovernanceRecord getGovernanceRecord() {
        return record;
    }

    public Uuid getUuid() {
        return uuid;
    }
    
    public void setResultCode(ResultCode result) {
        this.result = result;
    }
    
    /**
     * Returns result code of the governance creation process.
     */
    public ResultCode getResultCode() {
        // May return null when setResultCode was never called after the one-argument constructor.
        return result;
    }
}
