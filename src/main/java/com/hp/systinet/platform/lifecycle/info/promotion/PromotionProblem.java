/*
 * Base for a promotion problem that is tied to an artifact; each subclass reports its kind through
 * getType.
 */
package com.hp.systinet.platform.lifecycle.info.promotion;

import com.hp.systinet.repository.sdm.ArtifactBase;

public abstract class PromotionProblem  {
	private ArtifactBase artifact;
	
	public PromotionProblem(ArtifactBase artifact) {
		this.artifact = artifact;
	}
	
	public ArtifactBase getArtifact() {
        return artifact;
    }

    public void setArtifact(ArtifactBase artifact) {
        this.artifact = artifact;
    }
    
	/**
	 * Concrete subclasses return their own PromotionProblemType constant.
	 */
	public abstract PromotionProblemType getType();
	
}
