/*
 * Stand-in for the platform repository's structures: the common type of one node of an artifact
 * tree. It declares nothing of its own here.
 */
package com.hp.systinet.repository.structures;

public interface ArtifactTreeRecord {
}
