package com.hp.systinet.platform.lifecycle.automaticaction;

import java.util.Set;

/**
 * Interface encapsulating all automatic actions available in the Lifecycle layout.
 */
public interface AutomaticActionMetadata {

    /**
     * Returns identifier of the automatic action.
     *
     * @return identifier of the automatic action
     */
    String getId();

    /**
     * Returns name of the automatic action (type of the automatic action).
     *
     * @return name of the automatic action
     */
    String getName();

    /**
     * Returns description of the automatic action.
     *
     * @return description of the automatic action
     */
    String getDescription();

    /**
     * Returns priority of the automatic action.
     *
     * @return priority of the automatic action
     */
    AutomaticActionPriority getPriority();

    /**
     * Ids of automatic actions which must not occur together (are in conflict) with this one.
     * May be empty set. Must not be null.
     *
     * @return set of ids of collisionary actions
     */
    Set<String> getMutuallyExclusiveActions();

    /**
     * Set of events the automatic action might be invoked to.
     *
     * @return set of events the automatic action might be invoked to
     */
    Set<AutomaticActionEvent> getCompatibleEvents();

    /**
     * Set of artifact types and stages in which the automatic action might be configured.
     *
     * @return set of artifact types and stages in which the automatic action might be configured
     */
    Set<ArtifactTypeStagePair> getCompatibleStages();

    boolean isMultiple();

    /**
     * Returns file name to be rendered if automatic action is displayed as a row in DataTable.
     */
    String getRowRendered();

    /**
     * Returns file name to be rendered if in the edit mode of automatic action.
     */
    String getEditRendered();

    /**
     * Returns instance of AutomaticActionCode.
     *
     * @return instance of AutomaticActionCode
     */
    public AutomaticActionCode getAutomaticAction();

    
    /**
     * Returns nonmodifiable configuration of the automatic action - if available. 
     * @return nonmodifiable configuration of the automatic action
     */
    public AutomaticActionConfiguration getNonmodifiableConfiguration();
}
