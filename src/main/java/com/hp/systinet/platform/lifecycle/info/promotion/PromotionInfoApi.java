/*
 * Declares lookups of why an artifact's promotion was cancelled (a single problem) or failed (a
 * list of problems), optionally narrowed to a given promotion artifact.
 */
package com.hp.systinet.platform.lifecycle.info.promotion;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.List;

public interface PromotionInfoApi {
    

    PromotionProblem getCancelledPromotionReason(Uuid artifactUuid);
    List<PromotionProblem> getFailedPromotionReasons(Uuid artifactUuid);

    PromotionProblem getCancelledPromotionReason(Uuid artifactUuid, Uuid promotionArtifact);
    List<PromotionProblem> getFailedPromotionReasons(Uuid artifactUuid, Uuid promotionArtifact);
}
