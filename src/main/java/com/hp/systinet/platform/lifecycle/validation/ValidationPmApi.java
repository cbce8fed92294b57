package com.hp.systinet.platform.lifecycle.validation;

import java.util.List;

/**
 * Validation related PolicyManager api.
 *
 */
public interface ValidationPmApi {

    List<Validation> getValidations();

    /**
     * Takes artifact UUIDs as plain strings, unlike the Uuid type used elsewhere in this package.
     */
    List<Validation> getValidations(List<String> artifactUuids);

    /**
     * Returns artifact lifecycle info
     * @return artifact info
     */
    ArtifactLifecycleInfo getArtifactLifecycleInfo(String artifactUuid);
}
