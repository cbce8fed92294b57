package com.hp.systinet.platform.lifecycle.pushnotification;

import com.hp.systinet.repository.sdm.ArtifactBase;

import java.util.Collection;
import java.util.Date;

/**
 * Data for one change-owner automatic action: the stage, the new owner, and one operation per
 * artifact whose owner was replaced.
 */
public class ChangeOwnerNotificationData {
    /**
     * Pairs an artifact with the name of its owner before the change, so a notification can show
     * who lost ownership.
     */
    public static class ChangeOwnerOperation{
        private ArtifactBase artifact;
        private String previousOwnerName;

        public ArtifactBase getArtifact() {
            return artifact;
        }

        public void setArtifact(ArtifactBase artifact) {
            this.artifact = artifact;
        }

        public String getPreviousOwnerName() {
            return previousOwnerName;
        }

        public void setPreviousOwnerName(String previousOwnerName) {
            this.previousOwnerName = previousOwnerName;
        }
    }

    private String stageName;
    private String automaticActionEventDescription;
    
    private Date finishedAt;    // The date/time at which this change owner automatic action finished
    private String newOwnerName;
    /**
     * Stays null until setOperations is called; readers must handle that.
     */
    private Collection<ChangeOwnerOperation> operations;
    private String reportUrl;
    private String startedBy;
    private Date startedAt;     // The date/time the LC process related to this change owner automatic action has been started at

    public Date getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    /**
     * Returns the stored collection itself, so changes made by the caller show up here.
     */
    public Collection<ChangeOwnerOperation> getOperations() {
        return operations;
    }

    /**
     * Keeps the caller's collection by reference; later changes to it affect this object.
     */
    public void setOperations(Collection<ChangeOwnerOperation> operations) {
        this.operations = operations;
    }

    public String getNewOwnerName() {
        return newOwnerName;
    }

    public void setNewOwnerName(String newOwnerName) {
        this.newOwnerName = newOwnerName;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    /**
     * @return the text which summarizes the originating systinet event (what happened to trigger this happen)
     */
    public String getAutomaticActionEventDescription() {
        return automaticActionEventDescription;
    }

    public void setAutomaticActionEventDescription(String automaticActionEventDescription) {
        this.automaticActionEventDescription = automaticActionEventDescription;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    /**
     * @return the user who initiated the process that has launched this automatic action
     */
    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }
}
