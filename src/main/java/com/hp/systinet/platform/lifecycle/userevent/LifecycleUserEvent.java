/*
 * Extends the generic user event with four string fields describing the root artifact of the
 * lifecycle tree an event concerns: its UUID, name, type id and type name. The fields are plain
 * bean properties with no checks, so any of them may be null. toString folds them into one line
 * together with the parent's own string form.
 */
package com.hp.systinet.platform.lifecycle.userevent;

import com.hp.systinet.userevent.UserEvent;

/**
 * User event related to lifecycle
 */
public class LifecycleUserEvent extends UserEvent {

    /**
     * Each property name equals its field name and the matching data source column constant, so
     * one string identifies a value both on the event and in the data source columns.
     */
    public static final String PROPERTY_ROOT_ARTIFACT_UUID = "rootArtifactUuid";
    public static final String PROPERTY_ROOT_ARTIFACT_NAME = "rootArtifactName";
    public static final String PROPERTY_ROOT_ARTIFACT_TYPE_ID = "rootArtifactTypeId";
    public static final String PROPERTY_ROOT_ARTIFACT_TYPE_NAME = "rootArtifactTypeName";

    private String rootArtifactUuid;
    private String rootArtifactName;
    private String rootArtifactTypeId;
    private String rootArtifactTypeName;
    

    public String getRootArtifactUuid() {
        return rootArtifactUuid;
    }

    public void setRootArtifactUuid(String rootArtifactUuid) {
        this.rootArtifactUuid = rootArtifactUuid;
    }

    public String getRootArtifactName() {
        return rootArtifactName;
    }

    public void setRootArtifactName(String rootArtifactName) {
        this.rootArtifactName = rootArtifactName;
    }

    public String getRootArtifactTypeId() {
        return rootArtifactTypeId;
    }

    public void setRootArtifactTypeId(String rootArtifactTypeId) {
        this.rootArtifactTypeId = rootArtifactTypeId;
    }

    public String getRootArtifactTypeName() {
        return rootArtifactTypeName;
    }

    public void setRootArtifactTypeName(String rootArtifactTypeName) {
        this.rootArtifactTypeName = rootArtifactTypeName;
    }


    @Override
    public String toString() {
        // Output looks like
        // LifecycleUserEvent[userEvent=...;rootArtifactUuid=...;rootArtifactName=...;rootArtifactTypeName=...].
        // It uses the runtime simple class name, so a subclass prints its own name, and null
        // fields print as the text null.
        StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
        sb.append('[');
        sb.append("userEvent=" + super.toString()).append(';');
        sb.append("rootArtifactUuid=" + rootArtifactUuid).append(';');
        sb.append("rootArtifactName=" + rootArtifactName).append(';');
        sb.append("rootArtifactTypeName=" + rootArtifactTypeName).append(']');
        return sb.toString();
    }
}
