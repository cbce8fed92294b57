/*
 * Integration tests of governance processes and governed artifacts, driven through the process,
 * governance, promotion and common APIs. They cover finding, cloning, deprecating and deleting
 * processes, governing one or many artifacts, default governance, stage moves with history,
 * process and stage changes, locks, permissions and extension lookup. Results are observed through
 * LifecycleStore (records, runtime data and history), the audit events in EventDispatcher, and the
 * TestPlugins beans. The assertions show that history records form a chain: each record's validTo
 * equals the next record's validFrom, and the current record ends at GovernanceRecord.MAX_DATE.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceResult.ResultCode;
import com.hp.systinet.platform.lifecycle.audit.LifecycleGovernaceEvent;
import com.hp.systinet.platform.lifecycle.audit.LifecycleProcessEvent;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.extensibility.ExtensionEntryPoint;
import com.hp.systinet.platform.lifecycle.extensibility.ExtensionManager;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluationManager;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.impl.LifecycleStore;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.NextStage.StageTransition;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.platform.lifecycle.promotion.PromotionApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class GovernanceFlowTest extends TestSupport {

    private final ProcessApi processApi = bean(ProcessApi.class);
    private final ManageProcessApi manageProcessApi = bean(ManageProcessApi.class);
    private final ManageGovernanceApi governanceApi = bean(ManageGovernanceApi.class);
    private final PromotionApi promotionApi = bean(PromotionApi.class);
    private final LifecycleCommonApi commonApi = bean(LifecycleCommonApi.class);
    private final LifecycleStore store = bean(LifecycleStore.class);

    /**
     * Collects one artifact's history records by uuid. Later tests index into the list as oldest
     * first.
     */
    private List<GovernanceHistoryRecord> history(ArtifactBase artifact) {
        return store.findHistory(record -> artifact.get_uuid().equals(record.getArtifactUuid()));
    }

    @Test
    public void processesAreFoundByTypeAndByPage() {
        // A fresh type per test keeps processes from other tests out of the type-based queries.
        ArtifactType type = newType();
        List<GovernanceProcess> processes = new ArrayList<GovernanceProcess>();
        // The names are saved in the order b, c, a, so the name ordering checked below cannot come
        // from insertion order.
        for (String name : Arrays.asList("b", "c", "a")) {
            GovernanceProcess process = process(type, "draft");
            process.setName(type.getId() + "-" + name);
            processes.add(published(process));
        }
        // This process is saved but never published. The type lookups do not return it, but the
        // raw query below counts it.
        GovernanceProcess unpublished = process(type, "draft");
        unpublished.setName(type.getId() + "-z");
        manageProcessApi.saveOrUpdateProcess(unpublished);
        assertEquals(LifecycleProcessEvent.CREATE, EventDispatcher.getEvents().get(0).getType());

        assertSame(processes.get(0), processApi.getProcess(processes.get(0).getBaseUuid()));
        assertEquals(processes.size(), processApi.findGovernanceProcessForPrimaryArtifactType(type).size());
        assertFalse(processApi.findGovernanceProcessForPrimaryArtifactType(type).contains(unpublished));
        assertTrue(processApi.findGovernanceProcessForPrimaryArtifactTypes(Arrays.asList(SERVICE, type)).containsAll(processes));

        // The upper-cased type id still matches the names. Total 3 leaves out the unpublished
        // process. Whichever way the names sort, b is at position 1, so a page of size 1 at
        // position 1 returns processes.get(0).
        PaginatedResult<GovernanceProcess> page = processApi.findGovernanceProcessForPrimaryArtifactType(type,
                new StringPropertyFilter("name", type.getId().toUpperCase()), new Order("name", false), new Pagination(1, 1));
        assertEquals(3, page.getTotalCount());
        assertEquals(Collections.singletonList(processes.get(0)), page.getResult());

        // Ascending by name, the first row is the "-a" process, processes.get(2). The total of 4
        // includes the unpublished "-z" process.
        PaginatedResult<Map<String, Object>> rows = processApi.findGovernanceProcesses(new Pagination(0, 2),
                new Order("name", true), new HibernateQueryFilter().add("name", type.getId()));
        assertEquals(4, rows.getTotalCount());
        assertEquals(processes.get(2).getId(), rows.getResult().get(0).get("id"));
    }

    @Test
    public void cloneAndDeleteProcesses() {
        GovernanceProcess process = published(process(SERVICE, "draft", "review"));
        // The clone is not available, has its own stage ids and has no associated artifacts, so it
        // can be deleted.
        GovernanceProcess copy = processApi.getProcess(manageProcessApi.cloneProcess(process.getId()));
        assertEquals("Copy of service process", copy.getName());
        assertFalse(copy.isAvailable());
        assertNotNull(copy.getState("review").getId());
        assertFalse(processApi.isAssociated(copy.getId()));
        assertTrue(manageProcessApi.deleteProcess(copy.getId()));
        assertNull(processApi.getProcess(copy.getId()));

        // Once an artifact is governed by the process, the process is associated, deleteProcess
        // returns false, and deprecation succeeds only on the first call.
        governanceApi.governArtifact(artifact(SERVICE, "Billing").get_uuid(), process.getId());
        assertTrue(processApi.isAssociated(process.getId()));
        assertFalse("in use", manageProcessApi.deleteProcess(process.getId()));
        assertTrue(manageProcessApi.deprecateAndSaveProcess(process.getId()));
        assertFalse(manageProcessApi.deprecateAndSaveProcess(process.getId()));
        // Deleting an id that no longer exists throws LifecycleException instead of returning
        // false.
        try {
            manageProcessApi.deleteProcess(copy.getId());
            fail();
        } catch (LifecycleException e) {
            assertEquals("There is no governance process with id " + copy.getId() + ".", e.getMessage());
        }
    }

    @Test
    public void governingPutsTheArtifactIntoTheInitialStage() {
        GovernanceProcess process = process(SERVICE, "draft", "review");
        // The manual task on draft produces one ManualTaskData runtime record when the artifact is
        // governed into draft.
        ManualTaskStateData task = ProcessModelTest.addTo(process.getState("draft"), new ManualTaskStateData());
        task.setName("Write the design");
        published(process);
        ArtifactBase artifact = artifact(SERVICE, "Billing");

        GovernanceRecord record = governanceApi.governArtifact(artifact, process);

        assertEquals(stage("draft"), record.getState());
        assertTrue(record.isRoot());
        assertFalse(record.getDefaultGovernance());
        assertSame(record, store.getRecord(artifact.get_uuid()));
        assertEquals(1, history(artifact).size());
        assertEquals(1, store.findRuntimeData(ManualTaskData.class, data -> record.equals(data.getGovernanceRecord())).size());
        assertEquals(LifecycleGovernaceEvent.GOVERN, EventDispatcher.getEvents().get(1).getType());
        // Governing an already governed artifact throws, with the artifact uuid in the message.
        try {
            governanceApi.governArtifact(artifact, process);
            fail();
        } catch (LifecycleException e) {
            assertEquals("The artifact " + artifact.get_uuid() + " is already governed.", e.getMessage());
        }

        // Ungoverning removes the record and its runtime data and closes the open history record,
        // whose validTo is no longer MAX_DATE.
        governanceApi.ungovernArtifactWithSubtree(artifact.get_uuid());
        assertNull(store.getRecord(artifact.get_uuid()));
        assertTrue(store.findRuntimeData(ManualTaskData.class, data -> record.equals(data.getGovernanceRecord())).isEmpty());
        assertNotEquals(GovernanceRecord.MAX_DATE, history(artifact).get(0).getValidTo());
    }

    @Test
    public void governingManyGivesAResultEach() {
        // Type has a flagged default process, the selector maps other to that same process, and
        // none has no process at all.
        ArtifactType type = newType(), other = newType(), none = newType();
        GovernanceProcess byDefault = process(type, "draft");
        byDefault.setDefaultProcess(true);
        published(byDefault);
        bean(TestPlugins.Selector.class).choices.put(other, byDefault);
        ArtifactBase governed = artifact(type, "Governed");
        governanceApi.governArtifact(governed, byDefault);
        ArtifactBase foreign = artifact(type, "Foreign");
        foreign.set_owner("bob");

        // Six uuids give one result each, in input order: a new artifact gets SUCCESS and an
        // already governed one GOVERNED. An unknown uuid gets ARTIFACT_DELETED and an artifact of
        // type none gets NO_DEFAULT_PROCESS. The selector's choice for other gives NOT_COMPATIBLE,
        // and bob's artifact gives NO_WRITE_PERMISSION.
        List<GovernanceResult> results = governanceApi.governArtifacts(Arrays.asList(artifact(type, "New").get_uuid(),
                governed.get_uuid(), PropertiesUtil.newUuid(), artifact(none, "Lost").get_uuid(),
                artifact(other, "Odd").get_uuid(), foreign.get_uuid()));

        List<ResultCode> codes = new ArrayList<ResultCode>();
        for (GovernanceResult result : results) {
            codes.add(result.getResultCode());
        }
        assertEquals(Arrays.asList(ResultCode.SUCCESS, ResultCode.GOVERNED, ResultCode.ARTIFACT_DELETED,
                ResultCode.NO_DEFAULT_PROCESS, ResultCode.NOT_COMPATIBLE, ResultCode.NO_WRITE_PERMISSION), codes);
        assertEquals(stage("draft"), results.get(0).getGovernanceRecord().getState());
    }

    @Test
    public void defaultGovernanceHonoursSkipsEvaluatorsAndSelectors() {
        ArtifactType type = newType();
        GovernanceProcess flagged = process(type, "draft");
        flagged.setDefaultProcess(true);
        published(flagged);
        GovernanceProcess selected = published(process(type, "review"));
        ArtifactBase artifact = artifact(type, "Billing");

        // After skipDefaultGovernance, default governance returns NOT_ALLOWED until
        // allowDefaultGovernance is called.
        governanceApi.skipDefaultGovernance(artifact.get_uuid());
        assertEquals(ResultCode.NOT_ALLOWED, governanceApi.defaultGovernanceWithResult(artifact.get_uuid()).getResultCode());
        // The "secret plan" artifact is also refused, and the test evaluator's result for it is
        // false.
        ArtifactBase secret = artifact(type, "secret plan");
        assertEquals(ResultCode.NOT_ALLOWED, governanceApi.defaultGovernanceWithResult(secret.get_uuid()).getResultCode());
        assertFalse(bean(GovernanceEvaluationManager.class).evaluateArtifact(secret).getResultForEvaluator(TestPlugins.Evaluator.class));
        governanceApi.allowDefaultGovernance(artifact.get_uuid());
        // For this type there is now both a flagged default process and a selector choice, and the
        // result shows which one wins.
        bean(TestPlugins.Selector.class).choices.put(type, selected);

        GovernanceResult result = governanceApi.defaultGovernanceWithResult(artifact.get_uuid());
        assertEquals(ResultCode.SUCCESS, result.getResultCode());
        assertEquals("the selector comes before the flag", selected.getId(), result.getGovernanceRecord().getProcessId());
        assertTrue(result.getGovernanceRecord().getDefaultGovernance());

        // Own is saved but not published. Setting it as one artifact's default publishes it, and
        // that artifact is then governed by own rather than by the selector's choice.
        GovernanceProcess own = process(type, "production");
        manageProcessApi.saveOrUpdateProcess(own);
        ArtifactBase another = artifact(type, "Payroll");
        processApi.setDefaultProcessForArtifact(another, own.getId());
        assertTrue("published on the way", own.isAvailable());
        assertEquals(own.getId(), governanceApi.defaultGovernanceWithResult(another.get_uuid()).getGovernanceRecord().getProcessId());
        try {
            // A DOCUMENT artifact cannot take own, a process for another type, as its default.
            processApi.setDefaultProcessForArtifact(artifact(DOCUMENT, "Manual"), own.getId());
            fail();
        } catch (LifecycleException expected) {
        }
    }

    @Test
    public void nextStageIsAllowedByItsTransition() {
        GovernanceProcess process = process(SERVICE, "draft", "review", "archived");
        // Only draft to archived has a transition, so archived is the single allowed next stage
        // and a move to review throws.
        process.getState("draft").addNextState(process.getState("archived"), StageTransition.ANYTIME);
        published(process);
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        GovernanceRecord record = governanceApi.governArtifact(artifact, process);

        assertEquals(Collections.singleton(stage("archived")), promotionApi.getAllowedNextStages(record));
        try {
            promotionApi.nextStage(record, stage("review"));
            fail("review needs an approval");
        } catch (LifecycleException e) {
            assertEquals("The artifact " + artifact.get_uuid() + " may not move to stage review now.", e.getMessage());
        }
        promotionApi.nextStage(record, stage("archived"));
        assertEquals(stage("archived"), record.getState());
        List<GovernanceHistoryRecord> history = history(artifact);
        assertEquals(2, history.size());
        // The move closes the first history record at the same moment the second one starts, and
        // the new record stays open at MAX_DATE.
        assertEquals(history.get(1).getValidFrom(), history.get(0).getValidTo());
        assertEquals(GovernanceRecord.MAX_DATE, history.get(1).getValidTo());
    }

    @Test
    public void changeProcessAndStage() {
        GovernanceProcess first = published(process(SERVICE, "draft", "review"));
        GovernanceProcess second = published(process(SERVICE, "new", "draft"));
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        governanceApi.governArtifact(artifact, first);
        Uuid unknown = PropertiesUtil.newUuid();

        // Second has no review stage, so this change returns false and leaves the artifact as it
        // was.
        assertFalse(bean(ManageProcessApi.class).changeStageOrProcess(artifact.get_uuid(), second, stage("review"), true));
        assertTrue(manageProcessApi.changeStageOrProcess(artifact.get_uuid(), second, stage("draft"), true));
        GovernanceRecord record = store.getRecord(artifact.get_uuid());
        assertEquals(second.getId(), record.getProcessId());
        assertEquals(stage("draft"), record.getState());
        // The process change is recorded as a GovernanceProcessHistoryRecord.
        assertTrue(history(artifact).get(1) instanceof GovernanceProcessHistoryRecord);

        // Three uuids give two results in input order. The governed artifact succeeds, the
        // ungoverned Payroll gets NOT_GOVERNED, and the unknown uuid yields no result.
        List<GovernanceResult> results = manageProcessApi.setGovernanceProcessAndStageWithResult(Arrays.asList(
                artifact.get_uuid(), artifact(SERVICE, "Payroll").get_uuid(), unknown), first, stage("review"), false, true);
        assertEquals(2, results.size());
        assertEquals(ResultCode.SUCCESS, results.get(0).getResultCode());
        assertEquals(ResultCode.NOT_GOVERNED, results.get(1).getResultCode());
        // The record fetched from the store earlier now reports review.
        assertEquals(stage("review"), record.getState());
        assertEquals(Collections.singletonList("NEXT_STAGE_SELECTED:" + artifact.get_uuid()),
                bean(TestPlugins.StageListener.class).heard);

        int before = history(artifact).size();
        // With the fourth argument true, the given stage is ignored. The record lands on second's
        // initial stage, and the history keeps its length.
        manageProcessApi.setGovernanceProcessAndStageWithResult(Collections.singletonList(artifact.get_uuid()), second,
                stage("review"), true, true);
        assertEquals("forced to the initial stage", stage("new"), record.getState());
        assertEquals("no history when forced", before, history(artifact).size());
    }

    @Test
    public void withoutWatchNoStageHistoryIsWritten() {
        GovernanceProcess first = published(process(SERVICE, "draft")), second = published(process(SERVICE, "draft"));
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        governanceApi.governArtifact(artifact, first);

        // Both calls pass false as the last argument. Only the NextStateHistoryRecord written when
        // the artifact was governed remains, and the stage listener hears nothing.
        manageProcessApi.setGovernanceProcessWithResult(Collections.singletonList(artifact.get_uuid()), second, false);
        manageProcessApi.setGovernanceProcessAndStageWithResult(Collections.singletonList(artifact.get_uuid()), first,
                stage("draft"), false, false);
        assertEquals(1, store.findHistory(record -> record instanceof NextStateHistoryRecord
                && artifact.get_uuid().equals(record.getArtifactUuid())).size());
        assertTrue(bean(TestPlugins.StageListener.class).heard.isEmpty());
    }

    @Test
    public void lockedArtifactsAndPermissions() {
        GovernanceProcess process = published(process(SERVICE, "draft", "review"));
        process.getState("draft").addNextState(process.getState("review"), StageTransition.ANYTIME);
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        GovernanceRecord record = governanceApi.governArtifact(artifact, process);

        // Mallory cannot write the artifact, so nextStage throws. After mallory is added to the
        // writers, the permission check passes without throwing.
        login("mallory");
        try {
            promotionApi.nextStage(record, stage("review"));
            fail();
        } catch (LifecycleIllegalAccessException e) {
            assertEquals("The user mallory may not write the artifact " + artifact.get_uuid() + ".", e.getMessage());
        }
        artifact.get_writers().add("mallory");
        commonApi.checkPermittedGovernanceOperationOnInstanceAndThrowEx(artifact.get_uuid());

        // A record in transition locks its artifact and offers no next stages, while an artifact
        // that is not governed is not locked.
        record.setInTransition(true);
        governanceApi.saveOrUpdateGovernanceRecord(record);
        assertTrue(commonApi.isArtifactLocked(artifact.get_uuid()));
        assertTrue(promotionApi.getAllowedNextStages(record).isEmpty());
        assertFalse(commonApi.isArtifactLocked(artifact(SERVICE, "Payroll").get_uuid()));

        assertEquals(SERVICE, commonApi.getArtifactType(artifact.get_uuid()));
        // Only uuids that resolve to an artifact appear in the map; the unknown uuid is left out.
        assertEquals(Collections.singleton(artifact.get_uuid()),
                commonApi.getArtifactBase(Arrays.asList(artifact.get_uuid(), PropertiesUtil.newUuid())).keySet());
        Pair<String, String> stages = new Pair<String, String>("uddi:lifecycle-stages", "Lifecycle stages");
        // Taxonomies set on the repository for SERVICE are reported back under that type.
        bean(RepositoryService.class).setSupportedTaxonomies(SERVICE, Collections.singleton(stages));
        assertEquals(Collections.singleton(stages), commonApi.getAllSupportedTaxonomies(Collections.singleton(SERVICE)).get(SERVICE));
    }

    @Test
    public void extensionsAreTheEntryPointsBeans() {
        ExtensionManager extensions = bean(ExtensionManager.class);
        // The query extension for the entry point is the TestPlugins.Extension bean, and no UI
        // table extension is registered for it.
        assertSame(bean(TestPlugins.Extension.class), extensions.getQueryExtension(ExtensionEntryPoint.FIND_MY_GOVERNED_ARTIFACTS));
        assertNull(extensions.getUITableExtension(ExtensionEntryPoint.FIND_MY_GOVERNED_ARTIFACTS));
    }
}
