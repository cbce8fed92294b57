/*
 * Selects automatic action runtime data from LifecycleStore, either for the record's current stage
 * and promotion or for a given promotion. Both selections go to the list overload, which filters
 * by event and sorts. run is the one loop both paths share: for each action it looks up the
 * metadata through AutomaticActionListingApi, calls the action, saves the runtime data and fires
 * one audit event. The background path uses a single daemon thread, so batches from different
 * calls queue up and never overlap.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.audit.LifecycleActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionListingApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionPriority;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRuntimeException;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData.ExecutionStatus;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs automatic actions through the AutomaticActionCode of their metadata bean, in priority order.
 * They run at once in the caller's thread when the call context asks for the caller's transaction,
 * else one after another in a thread of their own, as the caller's user, with the record as it was
 * when they were handed over. Each run keeps its status on the runtime data and leaves an audit
 * event; a failure is kept there as the message of an AutomaticActionRuntimeException.
 */
public class AutomaticActionRunnerImpl implements AutomaticActionRunner {

    private static final Log logger = LogFactory.getLog(AutomaticActionRunnerImpl.class);

    /**
     * One thread runs the batches in submission order. As a daemon, it does not keep the JVM
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lifecycle-automatic-actions");
        thread.setDaemon(true);
        return thread;
    });

    @Autowired
    private LifecycleStore store;
    @Autowired
    private AutomaticActionListingApi listingApi;
    @Autowired
    private CallContext callContext;

    /**
     * Runs the actions of the record's current stage: its state data, and the promotion data of
     * the running promotion.
     */
    public void execute(AutomaticActionEvent automaticActionEvent, GovernanceRecord artifact) {
        // Takes data for the same record and for the record's current stage, where the promotion
        // uuid is either null, meaning stage-wide, or the record's current promotion. Example: for
        // a record in testing with promotion P, testing data with null or P is taken, while
        // development data or data for another promotion is skipped.
        execute(automaticActionEvent, artifact, store.findRuntimeData(AutomaticActionRuntimeData.class,
                data -> artifact.equals(data.getGovernanceRecord()) && artifact.getState().equals(data.getState())
                        && (data.getPromotionUuid() == null || data.getPromotionUuid().equals(artifact.getPromotionUuid()))));
    }

    /**
     * The execution id is the promotion the actions were created for.
     */
    public void execute(AutomaticActionEvent automaticActionEvent, GovernanceRecord artifact, Uuid executionId) {
        // There is no stage check here; all of the record's data for that promotion is taken.
        execute(automaticActionEvent, artifact, store.findRuntimeData(AutomaticActionRuntimeData.class,
                data -> artifact.equals(data.getGovernanceRecord()) && executionId.equals(data.getPromotionUuid())));
    }

    /**
     * Runs those of the given actions that are configured for the event.
     */
    public void execute(final AutomaticActionEvent automaticActionEvent, final GovernanceRecord artifact,
                        List<AutomaticActionRuntimeData> automaticActionExecutionData) {
        final List<AutomaticActionRuntimeData> actions = new ArrayList<AutomaticActionRuntimeData>();
        for (AutomaticActionRuntimeData data : automaticActionExecutionData) {
            // Events are compared by identity, and actions configured for any other event are
            // skipped.
            if (data.getAutomaticActionConfiguration().getEvent() == automaticActionEvent) {
                actions.add(data);
            }
        }
        // Ids with no metadata sort at DEFAULT_PRIORITY instead of failing here; they are recorded
        // as failures later in run.
        actions.sort(Comparator.comparing(data -> priority(data.getAutomaticActionId())));
        // When nothing matches, there is no handoff to the thread and no audit event.
        if (actions.isEmpty()) {
            return;
        }
        // Only an explicit TRUE runs the actions in the caller's thread; null or false sends them
        // to the background thread.
        if (Boolean.TRUE.equals(callContext.get(LifecycleEventListener.CCTX_AUTOMATIC_ACTION_IN_THE_SAME_TX))) {
            run(automaticActionEvent, artifact, actions);
        } else {
            // The user is captured on the calling thread because the executor thread does not
            // carry it. The record is cloned through serialization, so the actions see a snapshot
            // that is unaffected by the caller's later changes.
            final SecurityContext user = SecurityContext.current();
            final GovernanceRecord record = (GovernanceRecord) SerializationUtils.clone(artifact);
            executor.execute(() -> {
                SecurityContext.setCurrent(user);
                run(automaticActionEvent, record, actions);
            });
        }
    }

    private AutomaticActionPriority priority(String automaticActionId) {
        AutomaticActionMetadata metadata = listingApi.getAutomaticActionMetadata(automaticActionId);
        return metadata == null ? AutomaticActionPriority.DEFAULT_PRIORITY : metadata.getPriority();
    }

    private void run(AutomaticActionEvent event, GovernanceRecord record, List<AutomaticActionRuntimeData> actions) {
        for (AutomaticActionRuntimeData data : actions) {
            String id = data.getAutomaticActionId();
            // Default audit message for a successful run; the catch block replaces it with the
            // failure text.
            L10nLifecycle message = new L10nLifecycle("audit_action_run", new Object[]{id, event, record.getArtifactUuid()});
            try {
                AutomaticActionMetadata metadata = listingApi.getAutomaticActionMetadata(id);
                if (metadata == null) {
                    // An unknown id is thrown inside the try, so the catch records it as a failure
                    // like any other.
                    throw new AutomaticActionRuntimeException(new L10nLifecycle("automatic_action_unknown", new Object[]{id}));
                }
                metadata.getAutomaticAction().onEvent(event, data.getAutomaticActionConfiguration(), record);
                data.setExecutionStatus(ExecutionStatus.SUCCESSFUL);
            } catch (RuntimeException e) {
                AutomaticActionRuntimeException failure = e instanceof AutomaticActionRuntimeException
                        ? (AutomaticActionRuntimeException) e : new AutomaticActionRuntimeException(String.valueOf(e.getMessage()));
                logger.warn(failure.getMessage(), e);
                data.setExecutionStatus(ExecutionStatus.FAILED);
                message = new L10nLifecycle("audit_action_failed", new Object[]{id, event, record.getArtifactUuid(), failure.getMessage()});
            }
            // The data is saved after every action, whatever the outcome, so each status is
            // persisted even if a later action fails.
            store.saveRuntimeData(data);
            // A FAILED status gives an ERROR event result, and any other status gives INFO.
            EventDispatcher.fire(EventFactory.getInstance().createEvent(LifecycleActionEvent.getBaseDescriptor(),
                    LifecycleActionEvent.START, data.getExecutionStatus() == ExecutionStatus.FAILED ? EventResult.ERROR
                            : EventResult.INFO, record.getArtifactUuid().toString(), message.getString()));
        }
    }

    /**
     * Lets the actions already handed to the thread finish.
     */
    public void shutdown() {
        // Batches already queued still run. Once shut down, the executor rejects any later
        // background execute with a RejectedExecutionException.
        executor.shutdown();
    }
}
