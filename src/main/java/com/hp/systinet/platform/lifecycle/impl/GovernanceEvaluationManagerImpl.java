/*
 * Runs each injected GovernanceEvaluator on one artifact, logs the failure message of any that
 * refuses, and records each verdict by evaluator class. It returns a result object that reads that
 * map. With no evaluator beans the list stays empty, so the overall result is true.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluationManager;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluationResult;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluator;
import com.hp.systinet.repository.sdm.ArtifactBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Asks every GovernanceEvaluator bean whether the artifact may be governed; it may when all agree.
 */
public class GovernanceEvaluationManagerImpl implements GovernanceEvaluationManager {

    private static final Log logger = LogFactory.getLog(GovernanceEvaluationManagerImpl.class);

    /**
     * required = false keeps the empty default list when the context has no evaluator beans.
     */
    @Autowired(required = false)
    private List<GovernanceEvaluator> evaluators = Collections.emptyList();

    public GovernanceEvaluationResult evaluateArtifact(ArtifactBase artifactBase) {
        final Map<Class<?>, Boolean> results = new HashMap<Class<?>, Boolean>();
        for (GovernanceEvaluator evaluator : evaluators) {
            boolean canGovern = evaluator.canGovernArtifact(artifactBase);
            if (!canGovern) {
                logger.info(evaluator.getFailedMessage(artifactBase));
            }
            // Verdicts are keyed by class, so two evaluators of the same class keep only the later
            // verdict.
            results.put(evaluator.getClass(), canGovern);
        }
        return new GovernanceEvaluationResult() {
            public boolean getResult() {
                // True unless some recorded verdict is false; an empty map gives true.
                return !results.containsValue(Boolean.FALSE);
            }

            /**
             * False for an evaluator that did not take part.
             */
            public boolean getResultForEvaluator(Class<? extends GovernanceEvaluator> evaluatorClass) {
                return Boolean.TRUE.equals(results.get(evaluatorClass));
            }
        };
    }
}
