package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonApi;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.promotion.PromotionApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Moves governed artifacts between the stages of their process. A root moves with the records of
 * its tree that follow the same process.
 */
public class PromotionApiImpl implements PromotionApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private LifecycleCommonApi lifecycleCommonApi;
    @Autowired
    private AutomaticActionRunner automaticActionRunner;
    @Autowired
    private LifecycleEventListenerManager eventListenerManager;

    /**
     * ANYTIME next stages at any time, APPROVAL and AUTOMATIC ones once the current stage is
     * approved; none while a promotion runs.
     */
    public Set<Category> getAllowedNextStages(GovernanceRecord artifact) {
        Set<Category> allowed = new HashSet<Category>();
        GovernanceProcess process = store.getProcess(artifact.getProcessId());
        GovernanceState state = process == null ? null : process.getState(artifact.getState());
        if (state == null || artifact.getInTransition()) {
            return allowed;
        }
        for (NextStage nextStage : state.getNextStatesDefinitions()) {
            if (nextStage.getTransition() == NextStage.StageTransition.ANYTIME || artifact.isStateApproved()) {
                allowed.add(nextStage.getCategory());
            }
        }
        return allowed;
    }

    public void nextStage(GovernanceRecord artifact, Category nextState) {
        lifecycleCommonApi.checkPermittedGovernanceOperationOnInstanceAndThrowEx(artifact.getArtifactUuid());
        if (!getAllowedNextStages(artifact).contains(nextState)) {
            throw new LifecycleException(new L10nLifecycle("next_stage_not_allowed",
                    new Object[]{nextState.getVal(), artifact.getArtifactUuid()}));
        }
        move(artifact, nextState);
    }

    /**
     * Leaves the current stage for the next one, and tells the listeners.
     */
    public void move(GovernanceRecord artifact, Category nextState) {
        for (RuntimeData data : store.findRuntimeData(RuntimeData.class, data -> artifact.equals(data.getGovernanceRecord())
                && artifact.getState().equals(data.getState()))) {
            data.nextStageSelected();
        }
        for (GovernanceRecord member : members(artifact)) {
            automaticActionRunner.execute(AutomaticActionEvent.LEAVING_STAGE, member);
        }
        enterStage(artifact, nextState, true);
        eventListenerManager.callEventListeners(LifecycleEventType.NEXT_STAGE_SELECTED, artifact);
    }

    /**
     * The runtime data of the current stage of the record's tree: its state data, and the
     * promotion data of the running promotion.
     */
    List<RuntimeData> stageData(GovernanceRecord record) {
        List<RuntimeData> stageData = new ArrayList<RuntimeData>();
        for (GovernanceRecord member : members(record)) {
            stageData.addAll(store.findRuntimeData(RuntimeData.class, data -> member.equals(data.getGovernanceRecord())
                    && member.getState().equals(data.getState())
                    && (data.getPromotionUuid() == null || data.getPromotionUuid().equals(member.getPromotionUuid()))));
        }
        return stageData;
    }

    /**
     * The record itself, and for a root the records of its tree in the same process.
     */
    List<GovernanceRecord> members(GovernanceRecord record) {
        return !record.isRoot() ? Collections.singletonList(record) : store.findRecords(member ->
                record.getArtifactUuid().equals(member.getRootArtifactUuid()) && record.getProcessId().equals(member.getProcessId()));
    }

    /**
     * The root of the record's tree when the record follows the root's process, else the record:
     * the record that a promotion of the record's stage runs for.
     */
    GovernanceRecord promotionRoot(GovernanceRecord record) {
        GovernanceRecord root = store.getRecord(record.getRootArtifactUuid());
        return root != null && root.getProcessId() != null && root.getProcessId().equals(record.getProcessId()) ? root : record;
    }

    /**
     * Puts the record (a root with its tree) into the stage of its process: each record changes
     * stage, with a history record of the stage unless left out, gets the stage's state data as
     * runtime data (a task with a technical policy also its validation) in place of those of an
     * earlier stay in the stage, and runs the stage's ENTERING_STAGE actions.
     */
    public void enterStage(GovernanceRecord record, Category stage, boolean withHistory) {
        GovernanceProcess process = store.getProcess(record.getProcessId());
        Date now = new Date();
        for (GovernanceRecord member : members(record)) {
            member.changeNextState(stage, now);
            store.saveRecord(member);
            if (withHistory) {
                closeHistory(NextStateHistoryRecord.class, member, now);
                NextStateHistoryRecord history = new NextStateHistoryRecord();
                history.setState(stage);
                history.setValidFrom(now);
                history.setValidTo(GovernanceRecord.MAX_DATE);
                history.setArtifactUuid(member.getArtifactUuid());
                history.setRootArtifactUuid(member.getRootArtifactUuid());
                history.setParentArtifactUuid(member.getParentArtifactUuid());
                history.setProcessUuid(process.getBaseUuid());
                store.saveHistory(history);
            }
            store.deleteRuntimeData(data -> member.equals(data.getGovernanceRecord()) && stage.equals(data.getState()));
            ArtifactBase artifact = repositoryService.getArtifact(member.getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS);
            for (StateDefinitionData data : process.getState(stage).getStateData()) {
                if (data.isStateData() && appliesTo(data, member, artifact)) {
                    RuntimeData runtimeData = data.createData(artifact, member);
                    store.saveRuntimeData(runtimeData);
                    if (runtimeData instanceof ManualTaskData && ((ManualTaskData) runtimeData).getTechnicalPolicyUuid() != null) {
                        ManualTaskData task = (ManualTaskData) runtimeData;
                        ValidationRuntimeData validation = new ValidationRuntimeData(member, task.getTechnicalPolicyUuid(), task.getId());
                        store.saveRuntimeData(validation);
                        task.setValidation(new HashSet<ValidationRuntimeData>(Collections.singleton(validation)));
                    }
                }
            }
            automaticActionRunner.execute(AutomaticActionEvent.ENTERING_STAGE, member);
        }
    }

    /**
     * Closes the record's open history record of a process and opens one of its governance by the
     * process.
     */
    void saveProcessHistory(GovernanceRecord record, GovernanceProcess process) {
        Date now = new Date();
        closeHistory(GovernanceProcessHistoryRecord.class, record, now);
        GovernanceProcessHistoryRecord history = new GovernanceProcessHistoryRecord();
        history.setValidFrom(now);
        history.setValidTo(GovernanceRecord.MAX_DATE);
        history.setArtifactUuid(record.getArtifactUuid());
        history.setRootArtifactUuid(record.getRootArtifactUuid());
        history.setParentArtifactUuid(record.getParentArtifactUuid());
        history.setProcessUuid(process.getBaseUuid());
        store.saveHistory(history);
    }

    /**
     * Ends the record's open history records of the type.
     */
    void closeHistory(Class<? extends GovernanceHistoryRecord> type, GovernanceRecord record, Date end) {
        for (GovernanceHistoryRecord open : store.findHistory(history -> type.isInstance(history)
                && record.getArtifactUuid().equals(history.getArtifactUuid()) && GovernanceRecord.MAX_DATE.equals(history.getValidTo()))) {
            open.setValidTo(end);
        }
    }

    /**
     * Definition data applies to artifacts of its types, and to roots alone when it says so.
     */
    static boolean appliesTo(StateDefinitionData data, GovernanceRecord record, ArtifactBase artifact) {
        return data.getArtifactTypes().contains(artifact.get_artifactType())
                && (!data.getOnlyForPrimaryRoot() || record.isRoot());
    }
}
