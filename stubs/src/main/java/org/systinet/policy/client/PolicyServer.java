/*
 * Stand-in for the policy server that validates artifacts against technical policies. It knows
 * the policies it is given, validates an artifact against one when asked, and keeps the outcome
 * under the validation's uuid; an artifact marked compliant with a policy passes it.
 */
package org.systinet.policy.client;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.systinet.policy.client.model.ResultCode;

public class PolicyServer {

    private final Map<Uuid, TechnicalPolicy> policies = new ConcurrentHashMap<Uuid, TechnicalPolicy>();
    private final Map<Uuid, ResultCode> results = new ConcurrentHashMap<Uuid, ResultCode>();
    private final Set<Pair<Uuid, Uuid>> compliant = new HashSet<Pair<Uuid, Uuid>>();

    public void addTechnicalPolicy(TechnicalPolicy policy) {
        policies.put(policy.getUuid(), policy);
    }

    public List<TechnicalPolicy> getTechnicalPolicies() {
        return new ArrayList<TechnicalPolicy>(policies.values());
    }

    public TechnicalPolicy getTechnicalPolicy(Uuid policyUuid) {
        return policies.get(policyUuid);
    }

    /**
     * Validates the artifact against the policy; an unknown policy does not apply.
     *
     * @return the uuid of the validation
     */
    public synchronized Uuid validate(ArtifactBase artifact, Uuid policyUuid) {
        TechnicalPolicy policy = policies.get(policyUuid);
        Uuid validationUuid = PropertiesUtil.newUuid();
        results.put(validationUuid, policy == null ? ResultCode.NOT_APPLICABLE
                : compliant.contains(new Pair<Uuid, Uuid>(artifact.get_uuid(), policyUuid)) ? ResultCode.PASSED
                : policy.evaluate(artifact));
        return validationUuid;
    }

    /**
     * UNKNOWN for a validation the server does not know.
     */
    public ResultCode getResult(Uuid validationUuid) {
        ResultCode result = results.get(validationUuid);
        return result == null ? ResultCode.UNKNOWN : result;
    }

    public synchronized void setCompliant(Uuid artifactUuid, Uuid policyUuid, boolean isCompliant) {
        Pair<Uuid, Uuid> association = new Pair<Uuid, Uuid>(artifactUuid, policyUuid);
        if (isCompliant) {
            compliant.add(association);
        } else {
            compliant.remove(association);
        }
    }
}
