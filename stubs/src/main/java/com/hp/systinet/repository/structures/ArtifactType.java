/*
 * Stand-in for the platform repository's structures: an artifact type, equal by its id.
 */
package com.hp.systinet.repository.structures;

import java.io.Serializable;

public class ArtifactType implements Serializable {

    private final String id;
    private final String humanReadableName;

    public ArtifactType(String id, String humanReadableName) {
        this.id = id;
        this.humanReadableName = humanReadableName;
    }

    public String getId() {
        return id;
    }

    public String getHumanReadableName() {
        return humanReadableName;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ArtifactType && id.equals(((ArtifactType) o).id));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
