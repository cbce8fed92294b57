/*
 * Stand-in for the platform repository's utilities: the common type of services that list trees
 * of artifacts. It declares nothing of its own here.
 */
package com.hp.systinet.repository.util;

public interface ArtifactTreeLister {
}
