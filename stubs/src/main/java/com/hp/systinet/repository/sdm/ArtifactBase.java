/*
 * Stand-in for the platform repository's artifact model: the common properties of an artifact
 * kept by the in-memory RepositoryService, with its owner and the users it grants write access.
 */
package com.hp.systinet.repository.sdm;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.HashSet;
import java.util.Set;

public class ArtifactBase {

    private final Uuid uuid;
    private final String name;
    private final ArtifactType artifactType;
    private final String domainId;
    private Integer revision = 1;
    private String owner;
    private final Set<String> writers = new HashSet<String>();

    public ArtifactBase(Uuid uuid, String name, ArtifactType artifactType, String domainId) {
        this.uuid = uuid;
        this.name = name;
        this.artifactType = artifactType;
        this.domainId = domainId;
    }

    public Uuid get_uuid() {
        return uuid;
    }

    public String get_name() {
        return name;
    }

    public ArtifactType get_artifactType() {
        return artifactType;
    }

    public String get_domainId() {
        return domainId;
    }

    public Integer get_revision() {
        return revision;
    }

    public void set_revision(Integer revision) {
        this.revision = revision;
    }

    public String get_owner() {
        return owner;
    }

    public void set_owner(String owner) {
        this.owner = owner;
    }

    /**
     * Users other than the owner who may write the artifact.
     */
    public Set<String> get_writers() {
        return writers;
    }
}
