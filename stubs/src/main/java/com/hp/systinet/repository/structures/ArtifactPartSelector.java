/*
 * Stand-in for the platform repository's structures: which parts of an artifact a load brings.
 * The in-memory repository always hands back the whole artifact.
 */
package com.hp.systinet.repository.structures;

public enum ArtifactPartSelector {
    NO_RELATIONS
}
