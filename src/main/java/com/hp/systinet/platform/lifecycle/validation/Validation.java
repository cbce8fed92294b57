/*
 * Read-only view of a validation: its root and artifact UUIDs, its technical policy UUID and a
 * required flag.
 */
package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * Base interface for validation.
 *
 */
public interface Validation {

    Uuid getRootUuid();

    Uuid getArtifactUuid();

    Uuid getTechnicalPolicyUuid();

    Boolean isRequired();
}
