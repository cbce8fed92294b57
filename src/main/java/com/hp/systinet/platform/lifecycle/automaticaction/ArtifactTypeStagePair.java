package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import org.apache.commons.lang.Validate;

/**
 * Filter on an artifact type and a state. A null field matches any value, so the no-argument
 * constructor builds a pair that accepts everything.
 */
public class ArtifactTypeStagePair {
    private ArtifactType artifactType;
    private Category state; 

    /**
     * Creates an pair with given artifact type and state.
     *
     * @param artifactType        a type which the current artifact must have.
     * @param state             a state which the current artifact must be in.
     */
    public ArtifactTypeStagePair(final ArtifactType artifactType, final Category state) {
        Validate.notNull(artifactType, "Artifact type must not be null.");
        Validate.notNull(state, "State must not be null.");
        
        this.artifactType = artifactType;
        this.state = state;
    }
    
    /**
     * Creates an artifact type pair for given artifact type.
     *
     * @param artifactType        a type which the current artifact must have.
     */
    public ArtifactTypeStagePair(final ArtifactType artifactType) {
        // The state stays null, so this pair accepts the given type in any state.
        Validate.notNull(artifactType, "Artifact type must not be null.");
        
        this.artifactType = artifactType;
    }
    
    /**
     * Creates an artifact type pair for given state.
     *
     * @param state              a state which the current artifact must be in.
     */
    public ArtifactTypeStagePair(final Category state) {
        Validate.notNull(state, "State must not be null.");

        // The artifact type stays null, so this pair accepts the given state for any type.
        this.state = state;
    }
    

    /**
     * Creates an unlimited pair.
     */
    public ArtifactTypeStagePair(){    	
    }
    
    /**
     * Returns true if the given artifact type and state match this pair.
     *
     * @param comparingArtifactType artifact type to test
     * @param comparingState        state to test
     */
    public boolean isArtifactTypeAndStateAcceptable(final ArtifactType comparingArtifactType, final Category comparingState) {
        // Both arguments are required even when this pair leaves that side open. A null argument
        // throws IllegalArgumentException.
        Validate.notNull(comparingArtifactType, "Artifact type must not be null.");
        Validate.notNull(comparingState, "State must not be null.");
        
        // The check is skipped when the pair places no limit on the type.
        if (artifactType != null){
            if (!artifactType.equals(comparingArtifactType)) return false;
        }
        
        // The check is skipped when the pair places no limit on the state.
        if (state != null){
        	if (!state.equals(comparingState)) return false;
        }
        
        return true;
    }

}
