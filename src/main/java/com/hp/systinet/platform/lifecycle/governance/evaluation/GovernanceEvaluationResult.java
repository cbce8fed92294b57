/*
 * Exposes the overall boolean outcome of an evaluation, plus the outcome for one evaluator class.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation;

public interface GovernanceEvaluationResult {

    boolean getResult();

    boolean getResultForEvaluator(Class<? extends GovernanceEvaluator> evaluatorClass);

}
