/*
 * Base data for governance history entries: a database id, a validity interval, and the artifact,
 * process, root and parent uuids that place the entry in a governance tree. It implements
 * GovernanceTreeNode through its root, artifact and parent getters, so GovernanceTreeRecord can
 * wrap any subclass. The fields are plain holders with no validation, and any of them may be null.
 */
package com.hp.systinet.platform.lifecycle.history;

import com.hp.systinet.platform.lifecycle.LifecycleBase;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeNode;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;

public abstract class GovernanceHistoryRecord extends LifecycleBase implements GovernanceTreeNode {

    private Long id;
    /**
     * When both validity dates are null, ApprovalHistoryRecord.isApproved reports true.
     */
    private Date validFrom;
    private Date validTo;
    private Uuid artifactUuid;
    private Uuid processUuid;
    private Uuid rootArtifactUuid;
    private Uuid parentArtifactUuid;

    public Uuid getProcessUuid() {
        return processUuid;
    }

    public void setProcessUuid(Uuid processUuid) {
        this.processUuid = processUuid;
    }

    public Uuid getRootArtifactUuid() {
        return rootArtifactUuid;
    }

    public void setRootArtifactUuid(Uuid rootArtifactUuid) {
        this.rootArtifactUuid = rootArtifactUuid;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public Uuid getArtifactUuid() {
        return artifactUuid;
    }

    public void setArtifactUuid(Uuid artifactUuid) {
        this.artifactUuid = artifactUuid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Uuid getParentArtifactUuid() {
        return parentArtifactUuid;
    }

    public void setParentArtifactUuid(Uuid parentArtifactUuid) {
        this.parentArtifactUuid = parentArtifactUuid;
    }
}
