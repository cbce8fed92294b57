/*
 * Stand-in for the policy server's model: a technical policy. It fits artifacts of one type (or of
 * every type when none is given) and asks that one property of the artifact match a pattern.
 */
package org.systinet.policy.client;

import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.PropertiesUtil;

import org.systinet.policy.client.model.ResultCode;

public class TechnicalPolicy {

    private final Uuid uuid = PropertiesUtil.newUuid();
    private final String name;
    private final String description;
    private final ArtifactType artifactType;
    private final String property;
    private final String pattern;

    /**
     * @param property name, owner or domainId
     * @param pattern  a regular expression the whole value must match
     */
    public TechnicalPolicy(String name, String description, ArtifactType artifactType, String property, String pattern) {
        this.name = name;
        this.description = description;
        this.artifactType = artifactType;
        this.property = property;
        this.pattern = pattern;
    }

    public Uuid getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    ResultCode evaluate(ArtifactBase artifact) {
        if (artifactType != null && !artifactType.equals(artifact.get_artifactType())) {
            return ResultCode.NOT_APPLICABLE;
        }
        String value = "name".equals(property) ? artifact.get_name() : "owner".equals(property) ? artifact.get_owner()
                : "domainId".equals(property) ? artifact.get_domainId() : null;
        return value != null && value.matches(pattern) ? ResultCode.PASSED : ResultCode.FAILED;
    }
}
