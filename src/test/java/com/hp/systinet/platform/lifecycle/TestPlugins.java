/*
 * Simple implementations of further plug-in interfaces, each driven by data that a test supplies
 * or reads back. Evaluator decides from the artifact name alone, and Selector answers from a
 * public map the test fills in. The Recording listeners append one string per event to their own
 * list, which TestSupport clears before each test. Extension only reports fixed parameter names
 * and adds no query fragments.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerDescriptor;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.extensibility.DefaultProcessSelector;
import com.hp.systinet.platform.lifecycle.extensibility.QueryExtension;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluator;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The other plug-ins a host registers as beans, each acting on the data a test gives it.
 */
public class TestPlugins {

    /**
     * Refuses artifacts whose name holds "secret".
     */
    public static class Evaluator implements GovernanceEvaluator {
        public boolean canGovernArtifact(ArtifactBase artifact) {
            // The match is case-sensitive, so "Secret API" can be governed but "my-secret" cannot.
            return !artifact.get_name().contains("secret");
        }

        public String getFailedMessage(ArtifactBase artifact) {
            return artifact.get_name() + " is secret";
        }
    }

    /**
     * Chooses the process a test puts in for a type.
     */
    public static class Selector implements DefaultProcessSelector {
        /**
         * Starts empty; a test puts a process under a type, and each lookup reads this map
         * directly.
         */
        public final Map<ArtifactType, GovernanceProcess> choices = new HashMap<ArtifactType, GovernanceProcess>();

        public GovernanceProcess findDefaultGovernanceProcessForPrimaryArtifact(ArtifactType type) {
            // Gives null for any type the test did not put in.
            return choices.get(type);
        }

        public Integer getPriority() {
            // A fixed priority; every instance reports 10.
            return 10;
        }
    }

    /**
     * Records "EVENT:artifact uuid" of each event it hears.
     */
    public abstract static class Recording implements LifecycleEventListener {
        /**
         * Kept per listener instance, so each bean collects only what it was handed.
         */
        public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

        public void onEvent(LifecycleEventType eventType, GovernanceRecord record) {
            // For example, an event of type T for artifact uuid u adds "T:u".
            heard.add(eventType + ":" + record.getArtifactUuid());
        }
    }

    /**
     * Hears every event.
     */
    public static class Listener extends Recording {
    }

    /**
     * Differs from Listener only by this annotation, which names the one event type it declares.
     */
    @LifecycleEventListenerDescriptor(types = LifecycleEventType.NEXT_STAGE_SELECTED)
    public static class StageListener extends Recording {
    }

    public static class Extension implements QueryExtension {
        /**
         * Reports the parameter name "owner" with the alias "o"; both lists below are empty, so it
         * adds no FROM or WHERE parts.
         */
        public String getParamName() { return "owner"; }
        public String getParamAlias() { return "o"; }
        public List<String> getFrom() { return Collections.emptyList(); }
        public List<String> getWhere() { return Collections.emptyList(); }
    }
}
