/*
 * Kinds of promotion problem that PromotionProblem.getType can report.
 */
package com.hp.systinet.platform.lifecycle.info.promotion;

public enum PromotionProblemType {
    APPROVAL_REJECTED,
    APPROVAL_CANCELLED,
    VALIDATION_FAILED;
}
