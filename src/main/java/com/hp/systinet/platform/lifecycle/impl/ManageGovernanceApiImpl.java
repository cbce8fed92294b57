/*
 * Starts and ends the governance of repository artifacts. To govern an artifact, the code picks a
 * process: either the one given, or a default found in turn from the artifact's own setting, the
 * injected selectors and the published defaults for its type. It then checks the case against a
 * fixed order of result codes. Only on success does it save a new record, enter the process's
 * initial stage through PromotionApiImpl and fire an audit event. To ungovern an artifact, it
 * deletes every record of its subtree and closes their history. The batch methods return one
 * GovernanceResult per uuid instead of throwing, while governArtifact turns a failed result into a
 * LifecycleException.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.GovernanceResult.ResultCode;
import com.hp.systinet.platform.lifecycle.audit.LifecycleGovernaceEvent;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.extensibility.DefaultProcessSelector;
import com.hp.systinet.platform.lifecycle.extensibility.defaultprocess.DefaultProcessSelectorBase;
import com.hp.systinet.platform.lifecycle.extensibility.defaultprocess.DefaultProcessSelectorForArtifact;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluationManager;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ManageGovernanceApiImpl implements ManageGovernanceApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private ProcessApi processApi;
    @Autowired
    private PromotionApiImpl promotionApi;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private GovernanceEvaluationManager evaluationManager;
    /**
     * Not required, so with no selector beans the field keeps this empty list and
     * findDefaultProcess goes straight from the artifact's own default to the published type
     * defaults.
     */
    @Autowired(required = false)
    private List<DefaultProcessSelectorBase> selectors = Collections.emptyList();

    /**
     * Throws when the repository no longer holds the artifact. A process id that resolves to null
     * is reported by govern as NO_DEFAULT_PROCESS, which this path then throws as well.
     */
    public GovernanceRecord governArtifact(Uuid artifactUuid, Long processId) throws LifecycleException {
        ArtifactBase artifact = getArtifact(artifactUuid);
        if (artifact == null) {
            throw new LifecycleException(new L10nLifecycle("governance_result_ARTIFACT_DELETED", new Object[]{artifactUuid}));
        }
        return governArtifact(artifact, processApi.getProcess(processId));
    }

    public GovernanceRecord governArtifact(ArtifactBase artifactBase, GovernanceProcess governanceProcess) throws LifecycleException {
        // Explicit governance passes byDefault false, so govern checks that the current user may
        // write the artifact.
        GovernanceResult result = govern(artifactBase, governanceProcess, false);
        if (result.getResultCode() != ResultCode.SUCCESS) {
            // The message key is built from the failing result code, with the artifact uuid as its
            // argument.
            throw new LifecycleException(new L10nLifecycle("governance_result_" + result.getResultCode(),
                    new Object[]{result.getUuid()}));
        }
        return result.getGovernanceRecord();
    }

    /**
     * Gives one result per uuid, in input order, and a failure never stops the batch. Deleted
     * artifacts get ARTIFACT_DELETED without a process lookup. The others are governed by their
     * default process, with write permission checked.
     */
    public List<GovernanceResult> governArtifacts(List<Uuid> artifactUuids) {
        List<GovernanceResult> results = new ArrayList<GovernanceResult>();
        for (Uuid uuid : artifactUuids) {
            ArtifactBase artifact = getArtifact(uuid);
            results.add(artifact == null ? new GovernanceResult(uuid, ResultCode.ARTIFACT_DELETED)
                    : govern(artifact, findDefaultProcess(artifact), false));
        }
        return results;
    }

    /**
     * Governs the artifact by its default process unless its default governance is skipped or an
     * evaluator refuses it; the record says it was governed by default.
     */
    public GovernanceResult defaultGovernanceWithResult(Uuid artifactUuid) {
        ArtifactBase artifact = getArtifact(artifactUuid);
        if (artifact == null) {
            return new GovernanceResult(artifactUuid, ResultCode.ARTIFACT_DELETED);
        }
        // The skip flag is checked before the evaluators run. The NOT_ALLOWED result carries the
        // artifact's current record, which may be null.
        if (store.isDefaultGovernanceSkipped(artifactUuid) || !evaluationManager.evaluateArtifact(artifact).getResult()) {
            return new GovernanceResult(artifactUuid, ResultCode.NOT_ALLOWED, store.getRecord(artifactUuid));
        }
        // byDefault true leaves out the write-permission check in govern and marks the record as
        // default governance.
        return govern(artifact, findDefaultProcess(artifact), true);
    }

    /**
     * The artifact's own default process, else the first process the selectors give, higher
     * priority first, else a default process published for its type.
     */
    private GovernanceProcess findDefaultProcess(ArtifactBase artifact) {
        GovernanceProcess process = store.getDefaultProcess(artifact.get_uuid());
        // Sorts a copy, so the injected list keeps its order. Priorities run from highest to
        // lowest with nulls last, so selectors with priorities 10, null and 5 are asked in the
        // order 10, 5, null.
        List<DefaultProcessSelectorBase> byPriority = new ArrayList<DefaultProcessSelectorBase>(selectors);
        byPriority.sort(Comparator.comparing(DefaultProcessSelectorBase::getPriority,
                Comparator.nullsLast(Comparator.<Integer>reverseOrder())));
        for (DefaultProcessSelectorBase selector : byPriority) {
            // Once a process is found, the remaining selectors are not called, so the first
            // non-null answer wins and it only counts when the artifact has no default of its own.
            if (process == null) {
                // A selector that is not DefaultProcessSelectorForArtifact is cast to
                // DefaultProcessSelector and sees only the artifact type, not the artifact.
                process = selector instanceof DefaultProcessSelectorForArtifact
                        ? ((DefaultProcessSelectorForArtifact) selector).findDefaultGovernanceProcessForArtifact(artifact)
                        : ((DefaultProcessSelector) selector).findDefaultGovernanceProcessForPrimaryArtifact(artifact.get_artifactType());
            }
        }
        // These candidates are already published and not deprecated. The first one flagged as
        // default, in the set's order, is taken. When nothing matches, null is returned and govern
        // answers NO_DEFAULT_PROCESS.
        for (GovernanceProcess candidate : processApi.findGovernanceProcessForPrimaryArtifactType(artifact.get_artifactType())) {
            if (process == null && Boolean.TRUE.equals(candidate.isDefaultProcess())) {
                process = candidate;
            }
        }
        return process;
    }

    /**
     * The record of a new governance: the artifact is the root of its tree and enters the
     * process's initial stage.
     */
    private GovernanceResult govern(ArtifactBase artifact, GovernanceProcess process, boolean byDefault) {
        Uuid uuid = artifact.get_uuid();
        GovernanceRecord existing = store.getRecord(uuid);
        // The first matching condition wins. An artifact whose record is not governable is
        // GOVERNED even when the process is null. The null check on the process comes before any
        // call on it. A process that is unpublished, deprecated or without an initial state gives
        // NOT_ALLOWED.
        ResultCode code = existing != null && !existing.isGovernable() ? ResultCode.GOVERNED
                : !byDefault && !repositoryService.hasWritePermission(uuid, SecurityContext.current().getName())
                ? ResultCode.NO_WRITE_PERMISSION
                : process == null ? ResultCode.NO_DEFAULT_PROCESS
                : !processApi.isProcessApplicableTo(process, artifact) ? ResultCode.NOT_COMPATIBLE
                : !Boolean.TRUE.equals(process.isAvailable()) || Boolean.TRUE.equals(process.isDeprecated())
                || process.getInitialState() == null ? ResultCode.NOT_ALLOWED : ResultCode.SUCCESS;
        if (code != ResultCode.SUCCESS) {
            // A failed result carries the existing record unchanged, and nothing is saved or
            // audited.
            return new GovernanceResult(uuid, code, existing);
        }
        GovernanceRecord record = new GovernanceRecord();
        record.setArtifactUuid(uuid);
        // A new governance starts its own tree, so the artifact is its own root.
        record.setRootArtifactUuid(uuid);
        record.setProcessId(process.getId());
        record.setDefaultGovernance(byDefault);
        // The record is stored before it enters the initial stage. As in setProcessAndStage, the
        // true argument asks for a stage history record.
        store.saveRecord(record);
        promotionApi.enterStage(record, process.getInitialStateCategory(), true);
        audit(LifecycleGovernaceEvent.GOVERN, uuid, process.getName());
        return new GovernanceResult(uuid, ResultCode.SUCCESS, record);
    }

    public void ungovernArtifactWithSubtree(Uuid artifactUuid) {
        ungovernArtifactsWithSubtree(Collections.singletonList(artifactUuid));
    }

    /**
     * Deletes the records of the artifacts and of their subtrees with their runtime data; their
     * open history records end now.
     */
    public List<GovernanceResult> ungovernArtifactsWithSubtree(List<Uuid> artifactUuids) {
        List<GovernanceResult> results = new ArrayList<GovernanceResult>();
        for (Uuid uuid : artifactUuids) {
            GovernanceRecord record = store.getRecord(uuid);
            // A uuid without a record gives NOT_GOVERNED and the loop moves on to the next uuid.
            if (record == null) {
                results.add(new GovernanceResult(uuid, ResultCode.NOT_GOVERNED));
                continue;
            }
            // One timestamp is shared by every history record closed for this subtree.
            Date now = new Date();
            for (GovernanceRecord member : store.findSubtree(record)) {
                store.deleteRecord(member);
                promotionApi.closeHistory(GovernanceHistoryRecord.class, member, now);
            }
            // One audit event is fired per requested uuid, not per deleted subtree member. The
            // process name is null for ungovern.
            audit(LifecycleGovernaceEvent.UNGOVERN, uuid, null);
            results.add(new GovernanceResult(uuid, ResultCode.SUCCESS, record));
        }
        return results;
    }

    public void saveOrUpdateGovernanceRecord(GovernanceRecord governanceRecord) {
        // Saves as given, with no checks and no audit event.
        store.saveRecord(governanceRecord);
    }

    public void saveOrUpdateGovernanceHistoryRecord(GovernanceHistoryRecord historyRecord) {
        store.saveHistory(historyRecord);
    }

    public void skipDefaultGovernance(Uuid rootUuid) {
        // While this flag is set, defaultGovernanceWithResult answers NOT_ALLOWED for the uuid.
        store.setDefaultGovernanceSkipped(rootUuid, true);
    }

    public void allowDefaultGovernance(Uuid rootUuid) throws LifecycleException {
        store.setDefaultGovernanceSkipped(rootUuid, false);
    }

    private ArtifactBase getArtifact(Uuid uuid) {
        // Loads the artifact without its relations. Callers read a null result as a deleted
        // artifact.
        return repositoryService.getArtifact(uuid, ArtifactPartSelector.NO_RELATIONS);
    }

    private void audit(LifecycleGovernaceEvent event, Uuid artifactUuid, String processName) {
        // The message key comes from the lower-cased event name, so GOVERN gives audit_govern. The
        // artifact uuid is the event's resource, and the process name fills the second message
        // argument.
        EventDispatcher.fire(EventFactory.getInstance().createEvent(LifecycleGovernaceEvent.getBaseDescriptor(), event,
                EventResult.INFO, artifactUuid.toString(), new L10nLifecycle("audit_" + event.name().toLowerCase(),
                        new Object[]{artifactUuid, processName}).getString()));
    }
}
