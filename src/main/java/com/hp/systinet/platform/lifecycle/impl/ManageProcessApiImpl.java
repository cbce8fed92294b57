/*
 * Moves governed artifacts to another process or stage and maintains process definitions in
 * LifecycleStore. Every process or stage change ends in setProcessAndStage. That method checks the
 * record, writes process history through PromotionApiImpl when the process changes, saves the
 * record and then enters the stage. Creating, updating, publishing, deprecating and cloning a
 * process go through saveOrUpdateProcess, and deleting calls store.deleteProcess; each of these
 * fires an audit event named after the change.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.GovernanceResult.ResultCode;
import com.hp.systinet.platform.lifecycle.audit.LifecycleProcessEvent;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ManageProcessApiImpl implements ManageProcessApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private ProcessApi processApi;
    @Autowired
    private PromotionApiImpl promotionApi;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private LifecycleEventListenerManager eventListenerManager;

    public boolean changeGovernanceProcess(Uuid id, GovernanceProcess process) {
        // updateState true means the artifact also moves to the new process's initial stage.
        return changeGovernanceProcess(id, process, true);
    }

    public boolean changeGovernanceProcess(Uuid id, GovernanceProcess process, boolean updateState) {
        return changeStageOrProcess(id, process, null, updateState);
    }

    /**
     * Without a stage given, a changed state is the process's initial stage.
     */
    public boolean changeStageOrProcess(Uuid artifactUuid, GovernanceProcess process, Category initialState,
                                        boolean changeState) {
        // If changeState is false, the stage is null and only the process changes. Otherwise a
        // given stage wins over the process's initial stage, which is read only when it is needed.
        Category stage = !changeState ? null : initialState != null ? initialState : process.getInitialStateCategory();
        // Not forced and with history, so a change of process leaves process history and entering
        // the stage leaves stage history.
        GovernanceResult result = setProcessAndStage(artifactUuid, process, stage, false, true);
        // A null result, which means the artifact is missing from the repository, counts as false
        // just like any failure code.
        return result != null && result.getResultCode() == ResultCode.SUCCESS;
    }

    public Boolean deleteProcess(Long id) throws LifecycleException {
        // Throws process_not_found for an unknown id before the association check runs.
        GovernanceProcess process = getExistingProcess(id);
        if (processApi.isAssociated(id)) {
            // A process still in use is neither deleted nor audited.
            return Boolean.FALSE;
        }
        store.deleteProcess(id);
        // The audit uses the process object loaded before the delete, so its name and uuid are
        // still at hand.
        audit(LifecycleProcessEvent.DELETE, process);
        return Boolean.TRUE;
    }

    public Long cloneProcess(Long id) {
        try {
            // The copy is saved and audited through saveOrUpdateProcess, and its id is read only
            // after the save.
            GovernanceProcess copy = (GovernanceProcess) getExistingProcess(id).clone();
            saveOrUpdateProcess(copy);
            return copy.getId();
        } catch (CloneNotSupportedException e) {
            throw new LifecycleException(new L10nLifecycle("cannot_clone_governance_process"), e);
        }
    }

    public void saveOrUpdateProcess(GovernanceProcess governanceProcess) throws LifecycleException {
        // The event is chosen before saving, because a null id marks a process that is not stored
        // yet.
        LifecycleProcessEvent event = governanceProcess.getId() == null ? LifecycleProcessEvent.CREATE : LifecycleProcessEvent.UPDATE;
        store.saveProcess(governanceProcess);
        audit(event, governanceProcess);
    }

    public void mergeProcess(GovernanceProcess governanceProcess) throws LifecycleException {
        saveOrUpdateProcess(governanceProcess);
    }

    public void publishAndSaveProcess(GovernanceProcess process) {
        // Published processes are the only ones that govern accepts and the only ones that serve
        // as type defaults.
        process.setAvailable(Boolean.TRUE);
        saveOrUpdateProcess(process);
    }

    public void publishAndSaveProcess(Long processId) {
        publishAndSaveProcess(getExistingProcess(processId));
    }

    /**
     * A deprecated process stays for the history but governs nothing new.
     */
    public Boolean deprecateAndSaveProcess(Long processId) {
        GovernanceProcess process = store.getProcess(processId);
        // A missing or already deprecated process gives FALSE with no save and no audit, so a
        // repeated call returns FALSE.
        if (process == null || Boolean.TRUE.equals(process.isDeprecated())) {
            return Boolean.FALSE;
        }
        process.setDeprecated(Boolean.TRUE);
        saveOrUpdateProcess(process);
        return Boolean.TRUE;
    }

    /**
     * A wanted stage the process lacks fails the change unless forced, when the initial stage is
     * taken; without a wanted stage the current one stays where the process has it.
     */
    public List<GovernanceResult> setGovernanceProcessAndStageWithResult(List<Uuid> artifactUuids, GovernanceProcess process,
                                                                         Category initialState, boolean force, boolean withWatch) {
        List<GovernanceResult> results = new ArrayList<GovernanceResult>();
        for (Uuid uuid : artifactUuids) {
            GovernanceRecord record = store.getRecord(uuid);
            // The stage is the wanted one, else the record's current stage, else null, which
            // changes only the process.
            Category stage = initialState != null ? initialState : record == null ? null : record.getState();
            // A current stage the new process lacks becomes its initial stage. A wanted stage it
            // lacks also becomes the initial stage when forced. Otherwise the wanted stage is
            // kept, and setProcessAndStage answers FAILURE.
            if (stage != null && !process.hasState(stage) && (force || initialState == null)) {
                stage = process.getInitialStateCategory();
            }
            // Forced changes write no stage history and no process history.
            GovernanceResult result = setProcessAndStage(uuid, process, stage, force, withWatch && !force);
            // Artifacts missing from the repository give no result, so the list can be shorter
            // than the input.
            if (result != null) {
                results.add(result);
                if (withWatch && !force && result.getResultCode() == ResultCode.SUCCESS) {
                    // Listeners get the record object loaded before the change.
                    eventListenerManager.callEventListeners(LifecycleEventType.NEXT_STAGE_SELECTED, record);
                }
            }
        }
        return results;
    }

    public List<GovernanceResult> setGovernanceProcessWithResult(List<Uuid> artifactUuids, GovernanceProcess process,
                                                                 boolean withWatch) {
        // No wanted stage and not forced, so each artifact keeps its current stage where the
        // process has it.
        return setGovernanceProcessAndStageWithResult(artifactUuids, process, null, false, withWatch);
    }

    /**
     * Puts the governed artifact into the process and, when a stage is given, into that stage. A
     * change of process leaves a process history record unless forced, and entering the stage a
     * stage history record when asked. Null when the repository does not hold the artifact.
     */
    private GovernanceResult setProcessAndStage(Uuid uuid, GovernanceProcess process, Category stage, boolean force,
                                                boolean withHistory) {
        ArtifactBase artifact = repositoryService.getArtifact(uuid, ArtifactPartSelector.NO_RELATIONS);
        GovernanceRecord record = store.getRecord(uuid);
        if (artifact == null) {
            return null;
        }
        // Checked in this order: a missing or ungoverned record, a record in transition, a process
        // that does not fit the artifact, then a stage the process lacks, which gives FAILURE.
        ResultCode code = record == null || !record.isGoverned() ? ResultCode.NOT_GOVERNED
                : record.getInTransition() ? ResultCode.IN_TRANSITION
                : !processApi.isProcessApplicableTo(process, artifact) ? ResultCode.NOT_COMPATIBLE
                : stage != null && !process.hasState(stage) ? ResultCode.FAILURE : ResultCode.SUCCESS;
        if (code == ResultCode.SUCCESS) {
            // Process history is written only for a real change of process and while the record
            // still holds the old process id.
            if (!process.getId().equals(record.getProcessId()) && !force) {
                promotionApi.saveProcessHistory(record, process);
            }
            record.setProcessId(process.getId());
            store.saveRecord(record);
            // A null stage leaves the record in its current stage.
            if (stage != null) {
                promotionApi.enterStage(record, stage, withHistory);
            }
        }
        // The result carries the record even on failure, and that record may be null.
        return new GovernanceResult(uuid, code, record);
    }

    private GovernanceProcess getExistingProcess(Long id) {
        GovernanceProcess process = store.getProcess(id);
        if (process == null) {
            throw new LifecycleException(new L10nLifecycle("process_not_found", new Object[]{id}));
        }
        return process;
    }

    private void audit(LifecycleProcessEvent event, GovernanceProcess process) {
        // The message key comes from the lower-cased event name, so DELETE gives
        // audit_process_delete. The process base uuid is the event's resource.
        EventDispatcher.fire(EventFactory.getInstance().createEvent(LifecycleProcessEvent.getBaseDescriptor(), event,
                EventResult.INFO, process.getBaseUuid().toString(),
                new L10nLifecycle("audit_process_" + event.name().toLowerCase(), new Object[]{process.getName()}).getString()));
    }
}
