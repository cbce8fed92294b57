/*
 * Test double for an automatic action plug-in that supplies both its own metadata and its code,
 * since getAutomaticAction returns the same object. Every lifecycle hook funnels into record,
 * which either throws, when the configuration has a "fail" setting, or appends to the static CALLS
 * and SEEN lists. Because those lists are static and shared by every instance, a test must clear
 * them before it runs, as TestSupport.setUpSupport does. The constructor fixes the one stage pair
 * and the optional conflicting action id that the metadata getters later report.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.automaticaction.ArtifactTypeStagePair;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCode;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCodeCommonAbstract;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionPriority;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An automatic action plug-in as the host registers one: its metadata and its code. Each hook
 * records "id:EVENT:artifact uuid" in CALLS and the record it got in SEEN; the setting "fail" makes it throw instead.
 */
public class TestAutomaticAction extends AutomaticActionCodeCommonAbstract implements AutomaticActionMetadata {

    /**
     * Shared by all instances and all threads, so calls from several actions land in one list in
     * the order they happened; the synchronized wrapper guards each add but not a compound read.
     */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by the same record call as CALLS, right after it, so entries line up by index when
     * only one thread is recording.
     */
    public static final List<GovernanceRecord> SEEN = Collections.synchronizedList(new ArrayList<GovernanceRecord>());

    private final String id;
    private final int priority;
    /**
     * Always holds exactly one pair, set in the constructor.
     */
    private final Set<ArtifactTypeStagePair> stages = new HashSet<ArtifactTypeStagePair>();
    private final Set<String> exclusive = new HashSet<String>();

    /**
     * @param artifactTypeId the only type the action fits, or empty for every type
     * @param exclusiveWith  the id of an action it conflicts with, or empty
     */
    public TestAutomaticAction(String id, int priority, String artifactTypeId, String exclusiveWith) {
        this.id = id;
        this.priority = priority;
        // An empty type id gives the no-argument pair. Any other id builds an ArtifactType that
        // uses the id as both its id and its name, so "service" gives ArtifactType("service",
        // "service").
        stages.add(artifactTypeId.isEmpty() ? new ArtifactTypeStagePair()
                : new ArtifactTypeStagePair(new ArtifactType(artifactTypeId, artifactTypeId)));
        // An empty id leaves the set empty, so the action reports no conflicts.
        if (!exclusiveWith.isEmpty()) {
            exclusive.add(exclusiveWith);
        }
    }

    /**
     * The fail check comes first, so a failing call leaves no entry in CALLS or SEEN, and the
     * exception message is the setting's value. For example, action "a" entering a stage for
     * artifact u adds "a:ENTERING_STAGE:u", if the event prints as its constant name.
     */
    private void record(AutomaticActionConfiguration config, GovernanceRecord record, AutomaticActionEvent event) {
        if (config.getSetting("fail") != null) {
            throw new IllegalStateException(config.getSetting("fail"));
        }
        CALLS.add(id + ":" + event + ":" + record.getArtifactUuid());
        SEEN.add(record);
    }

    /**
     * Each hook only tags the call with its own event constant; the hook name and the constant
     * differ for the two idle hooks below.
     */
    protected void onEnteringStage(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.ENTERING_STAGE); }
    protected void onLeavingStage(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.LEAVING_STAGE); }
    protected void onPromotionStarted(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.PROMOTION_STARTED); }
    protected void onPrePromotionSucceeded(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.PRE_PROMOTION_SUCCEEDED); }
    protected void onPostPromotionSucceeded(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.POST_PROMOTION_SUCCEEDED); }
    protected void onPromotionCancelled(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.PROMOTION_CANCELLED); }
    protected void onPromotionFailed(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.PROMOTION_FAILED); }
    protected void onRollbackStarted(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.ROLLBACK_STARTED); }
    protected void onRollbackFailed(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.ROLLBACK_FAILED); }
    protected void onRollbackCancelled(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.ROLLBACK_CANCELLED); }
    protected void onRollbackSucceeded(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.ROLLBACK_SUCCEEDED); }
    protected void onStageIdled(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.STAGE_IDLE); }
    protected void onVotingIdled(AutomaticActionConfiguration c, GovernanceRecord r) { record(c, r, AutomaticActionEvent.VOTING_IDLE); }

    public String getId() { return id; }
    public String getName() { return id; }
    public String getDescription() { return id; }
    /**
     * A new priority object is built on each call from the int given to the constructor.
     */
    public AutomaticActionPriority getPriority() { return new AutomaticActionPriority(priority); }
    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getMutuallyExclusiveActions() { return exclusive; }
    public Set<AutomaticActionEvent> getCompatibleEvents() { return AutomaticActionEvent.ALL_EVENTS; }
    public Set<ArtifactTypeStagePair> getCompatibleStages() { return stages; }
    public boolean isMultiple() { return false; }
    public String getRowRendered() { return null; }
    public String getEditRendered() { return null; }
    /**
     * The plug-in is its own code object, so the hooks above are what runs for it.
     */
    public AutomaticActionCode getAutomaticAction() { return this; }
    /**
     * No fixed configuration is offered, so the configuration passed to the hooks decides whether
     * the "fail" setting is present.
     */
    public AutomaticActionConfiguration getNonmodifiableConfiguration() { return null; }
}
