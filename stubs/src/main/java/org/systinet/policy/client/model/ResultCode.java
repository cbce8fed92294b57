/*
 * Stand-in for the policy server's client model: the outcome of a policy validation. Lifecycle
 * data stores it by ordinal, so new constants go at the end.
 */
package org.systinet.policy.client.model;

public enum ResultCode {
    UNKNOWN, NOT_APPLICABLE, PASSED, FAILED
}
