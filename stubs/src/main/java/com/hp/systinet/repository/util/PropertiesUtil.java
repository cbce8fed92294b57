/*
 * Stand-in for the platform repository's utilities: creates new identifiers.
 */
package com.hp.systinet.repository.util;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.UUID;

public class PropertiesUtil {

    public static Uuid newUuid() {
        return new Uuid(UUID.randomUUID().toString());
    }
}
