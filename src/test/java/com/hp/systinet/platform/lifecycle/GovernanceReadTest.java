/*
 * Integration tests that read governance state back after real changes: trees are built by joining
 * and splitting, processes are swapped, stages are promoted, and artifacts are ungoverned. Each
 * test drives the management beans first, then checks the read API, tree API or slices API. The
 * twoStages helper supplies the usual published two-stage process. Some assertions hold on to a
 * GovernanceRecord fetched earlier, so they also show that later tree changes update that same
 * instance.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.tree.GovernanceTreeApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceSlicesApi;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.NextStage.StageTransition;
import com.hp.systinet.platform.lifecycle.promotion.PromotionApi;
import com.hp.systinet.platform.lifecycle.ui_api.HistoryRecordItem;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleDetail;
import com.hp.systinet.platform.lifecycle.ui_api.StageData;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class GovernanceReadTest extends TestSupport {

    /**
     * The three APIs are looked up once per test instance and shared by every test below.
     */
    private final GovernanceApi governanceApi = bean(GovernanceApi.class);
    private final GovernanceTreeApi treeApi = bean(GovernanceTreeApi.class);
    private final ManageGovernanceApi manageApi = bean(ManageGovernanceApi.class);

    /**
     * Draft has a task and an anytime move to review.
     */
    private GovernanceProcess twoStages() {
        GovernanceProcess process = process(SERVICE, "draft", "review");
        // The ANYTIME transition lets PromotionApi.nextStage move from draft to review without an
        // approval first, as runtimeDataAndHistoryQueries and governanceAtAPastTime do.
        process.getState("draft").addNextState(process.getState("review"), StageTransition.ANYTIME);
        // This manual task is the one runtime-data entry that runtimeDataAndHistoryQueries and
        // lifecycleDetailOfTheCurrentStage later read back by this name.
        ProcessModelTest.addTo(process.getState("draft"), new ManualTaskStateData()).setName("Write the design");
        return published(process);
    }

    /**
     * Keeps the argument order, so the result can be compared with the ordered lists that
     * toUuidList returns.
     */
    private static List<Uuid> uuids(ArtifactBase... artifacts) {
        List<Uuid> uuids = new ArrayList<Uuid>();
        for (ArtifactBase artifact : artifacts) {
            uuids.add(artifact.get_uuid());
        }
        return uuids;
    }

    @Test
    public void treesAfterJoiningAndSplitting() {
        ArtifactBase root = artifact(SERVICE, "Root"), child = artifact(SERVICE, "Child"), grandchild = artifact(SERVICE, "Grandchild");
        GovernanceRecord rootRecord = manageApi.governArtifact(root, twoStages());
        // Builds the chain root, child, grandchild by joining each artifact under the previous
        // one.
        assertTrue(treeApi.joinGovernanceTree(child.get_uuid(), root.get_uuid()));
        assertTrue(treeApi.joinGovernanceTree(grandchild.get_uuid(), child.get_uuid()));
        // Joining root under its own child would form a cycle, so the join is refused and returns
        // false.
        assertFalse("under its own child", treeApi.joinGovernanceTree(root.get_uuid(), child.get_uuid()));
        // Both artifacts are new and ungoverned, so there is no tree to join and the call returns
        // false.
        assertFalse("under an ungoverned artifact", treeApi.joinGovernanceTree(artifact(SERVICE, "Other").get_uuid(),
                artifact(SERVICE, "Loose").get_uuid()));

        GovernanceRecord grandchildRecord = governanceApi.getGovernanceRecord(grandchild.get_uuid());
        assertEquals(root.get_uuid(), grandchildRecord.getRootArtifactUuid());
        assertEquals(stage("draft"), grandchildRecord.getState());
        // Asked about the grandchild, the call still returns the records of the whole three-member
        // tree.
        assertEquals(3, governanceApi.getGovernanceRecordsForTreeByArtifact(grandchild.get_uuid()).size());
        List<GovernanceTreeRecord> forest = governanceApi.getGovernanceForest(root.get_uuid(), true);
        // Tree levels count down from the root: root 0, child 1, grandchild 2, in that order in
        // the forest list.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(forest.get(0).getTreeLevelNumber(),
                forest.get(1).getTreeLevelNumber(), forest.get(2).getTreeLevelNumber()));
        // The first forest entry flattens the whole tree from the root down.
        assertEquals(uuids(root, child, grandchild), forest.get(0).toUuidList());
        assertNotNull(forest.get(2).getGovernanceHistoryRecord());
        assertSame(forest.get(1), governanceApi.findArtifactInForest(forest, child.get_uuid()));

        GovernanceProcess other = published(process(SERVICE, "new"));
        // Splitting is refused for the root, since it already heads its own tree.
        assertFalse("a root is no subtree", treeApi.splitGovernanceTree(root.get_uuid(), rootRecord, other));
        // Splitting the child moves it and its grandchild into a new tree that runs the other
        // process.
        assertTrue(treeApi.splitGovernanceTree(child.get_uuid(), governanceApi.getGovernanceRecord(child.get_uuid()), other));

        // The flat forest of root now holds only root's own record.
        assertEquals(Collections.singletonList(rootRecord), governanceApi.getGovernanceFlatForest(root.get_uuid()));
        // This grandchildRecord was fetched before the split, yet it now reports child as root and
        // the stage new, so the split updated the same instance.
        assertEquals(child.get_uuid(), grandchildRecord.getRootArtifactUuid());
        assertEquals(stage("new"), grandchildRecord.getState());
        // The tree uuids of root still include all three artifacts after the split.
        assertEquals(new HashSet<Uuid>(uuids(root, child, grandchild)), governanceApi.getArtifactUuidsForTree(root.get_uuid()));
        List<GovernanceHistoryRecord> history = governanceApi.getHistoryData(child.get_uuid());
        // The second history entry of the child records the switch to the other process.
        assertTrue(history.get(1) instanceof GovernanceProcessHistoryRecord);
        // Results follow the order of the input uuids, and an unknown uuid yields null in its slot
        // rather than being dropped.
        assertEquals(Arrays.asList(rootRecord, null), governanceApi.getGovernanceRecords(
                Arrays.asList(root.get_uuid(), PropertiesUtil.newUuid())));
    }

    @Test
    public void eachProcessChangeEndsTheLastOne() {
        ArtifactBase root = artifact(SERVICE, "Root"), child = artifact(SERVICE, "Child");
        GovernanceProcess services = twoStages(), documents = process(SERVICE, "new");
        documents.setName("Documentation lifecycle");
        published(documents);
        manageApi.governArtifact(root, services);
        // The process changes three times: services, then documents, then back to services through
        // changeStageOrProcess.
        bean(ManageProcessApi.class).changeGovernanceProcess(root.get_uuid(), documents);
        bean(ManageProcessApi.class).changeStageOrProcess(root.get_uuid(), services, null, true);
        // The child joins, splits off into the documents process, and joins again, so it also sees
        // two process changes.
        treeApi.joinGovernanceTree(child.get_uuid(), root.get_uuid());
        treeApi.splitGovernanceTree(child.get_uuid(), governanceApi.getGovernanceRecord(child.get_uuid()), documents);
        assertTrue(treeApi.joinGovernanceTree(child.get_uuid(), root.get_uuid()));

        for (ArtifactBase artifact : Arrays.asList(root, child)) {
            List<String> told = new ArrayList<String>();
            for (HistoryRecordItem item : governanceApi.getHistoryRecordItems(artifact.get_uuid())) {
                // Items with no stage are the process-change entries, whose summaries name the
                // process.
                if (item.getStage() == null) {
                    told.add(item.getSummary());
                }
            }
            assertEquals(Arrays.asList("Governed by process Documentation lifecycle.", "Governed by process service process."), told);
            // Exactly one process history record per artifact still has the open-ended MAX_DATE
            // end, so each change closes the previous one.
            assertEquals(1, governanceApi.getHistoryData(artifact.get_uuid()).stream().filter(history -> history
                    instanceof GovernanceProcessHistoryRecord && GovernanceRecord.MAX_DATE.equals(history.getValidTo())).count());
        }
    }

    @Test
    public void theApprovalForestHoldsSubprocessesWhenAsked() {
        ArtifactBase root = artifact(SERVICE, "Root"), child = artifact(SERVICE, "Child");
        GovernanceRecord record = manageApi.governArtifact(root, published(process(SERVICE, "draft")));
        treeApi.joinGovernanceTree(child.get_uuid(), root.get_uuid());
        // The approval is started and approved while the child is still in root's tree, before the
        // split.
        bean(ManageApprovalApi.class).startApproval(record);
        bean(ManageApprovalApi.class).approve(record);
        treeApi.splitGovernanceTree(child.get_uuid(), governanceApi.getGovernanceRecord(child.get_uuid()),
                published(process(SERVICE, "new")));

        ApprovalHistoryRecord approval = bean(ApprovalApi.class).getLastApprovalHistoryRecord(root.get_uuid());
        // With the last flag true, the forest at that approval still lists the child that later
        // split into its own process.
        assertEquals(uuids(root, child), governanceApi.getGovernanceForest(approval, true, true).get(0).toUuidList());
        // With it false, only root remains.
        assertEquals(uuids(root), governanceApi.getGovernanceForest(approval, true, false).get(0).toUuidList());
    }

    @Test
    public void parentsRejoinWithinTheTree() {
        ArtifactBase root = artifact(SERVICE, "Root"), a = artifact(SERVICE, "A"), b = artifact(SERVICE, "B");
        manageApi.governArtifact(root, twoStages());
        treeApi.joinGovernanceTree(a.get_uuid(), root.get_uuid());
        treeApi.joinGovernanceTree(b.get_uuid(), a.get_uuid());

        // b sits below a, so rejoining a along a relation to b is refused.
        assertFalse("not below itself", treeApi.rejoinArtifactAlongRelations(a.get_uuid(), Collections.singleton(b.get_uuid())));
        // b is moved up to hang directly under root.
        assertTrue(treeApi.rejoinArtifactAlongRelations(b.get_uuid(), new HashSet<Uuid>(uuids(root))));
        assertEquals(root.get_uuid(), governanceApi.getGovernanceRecord(b.get_uuid()).getParentArtifactUuid());
        assertTrue(governanceApi.changeParent(b.get_uuid(), a.get_uuid()));
        // A second change to the same parent returns false, because nothing changes.
        assertFalse("already there", governanceApi.changeParent(b.get_uuid(), a.get_uuid()));

        // Clearing the parent on the live record leaves a detached from root.
        governanceApi.getGovernanceRecord(a.get_uuid()).setParentArtifactUuid(null);
        // rejoinSubtree returns the uuids it reattached, here only a.
        assertEquals(Collections.singleton(a.get_uuid()), treeApi.rejoinSubtree(root.get_uuid(), null));
        assertEquals(root.get_uuid(), governanceApi.getGovernanceRecord(a.get_uuid()).getParentArtifactUuid());
    }

    @Test
    public void runtimeDataAndHistoryQueries() throws Exception {
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        GovernanceRecord record = manageApi.governArtifact(artifact, twoStages());
        Uuid uuid = artifact.get_uuid();
        // The draft stage holds the one manual task from twoStages.
        ManualTaskData task = governanceApi.getRuntimeData(uuid, stage("draft"), ManualTaskData.class).get(0);
        assertEquals(Collections.singletonList(task), governanceApi.getRuntimeData(uuid));
        assertSame(task, governanceApi.getRuntimeDataEntity(task.getBaseUuid(), ManualTaskData.class));
        assertEquals(Collections.singletonList(task), governanceApi.getRuntimeData(uuid, task.getStageDataUuid(), ManualTaskData.class));
        // The pause makes the review stage start at a later millisecond than draft, so the two
        // history records do not share a timestamp.
        Thread.sleep(5);
        bean(PromotionApi.class).nextStage(record, stage("review"));

        // getRuntimeData returns current-stage data only, so it is empty in review, while
        // getAllRuntimeData still has the draft task.
        assertTrue(governanceApi.getRuntimeData(uuid).isEmpty());
        assertEquals(Collections.singletonList(task), governanceApi.getAllRuntimeData(uuid));
        List<GovernanceHistoryRecord> history = governanceApi.getHistoryData(uuid);
        // One history record for entering draft, one for review.
        assertEquals(2, history.size());
        assertSame(history.get(1), governanceApi.getHistoryDataEntity(history.get(1).getBaseUuid()));
        List<HistoryRecordItem> items = governanceApi.getHistoryRecordItems(uuid);
        assertEquals("Entered stage draft.", items.get(0).getSummary());
        assertEquals(stage("review"), items.get(1).getStage());

        List<StageData> visited = governanceApi.getVisitedStages(uuid);
        assertEquals(Arrays.asList(stage("draft"), stage("review")), Arrays.asList(visited.get(0).getStage(), visited.get(1).getStage()));
        assertEquals(LifecycleStatus.INPROGRESS, visited.get(1).getStatus());
        // Nothing has been approved, so no stages are found for revision 1.
        assertTrue(governanceApi.getRevisionStages(uuid, 1).isEmpty());

        // The random uuid is not governed, so the map leaves it out instead of mapping it to an
        // empty pair.
        Map<Uuid, Pair<Category, Category>> stages = governanceApi.getCurrentAndLastApprovedStageForArtifacts(Arrays.asList(uuid, PropertiesUtil.newUuid()));
        assertEquals(Collections.singleton(uuid), stages.keySet());
        assertEquals(stage("review"), stages.get(uuid).getLeft());
        // The right side, the last approved stage, is null because no approval has happened.
        assertNull(stages.get(uuid).getRight());
        assertFalse(governanceApi.isValidationRunning(Collections.singletonList(record.getId())));
    }

    @Test
    public void lifecycleDetailOfTheCurrentStage() {
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        GovernanceRecord record = manageApi.governArtifact(artifact, twoStages());
        LifecycleDetail detail = governanceApi.getLifecycleDetail(record.getId());
        assertEquals(stage("draft"), detail.getStage());
        assertEquals("Write the design", detail.getTaskRuntimeData().get(0).getName());
        assertTrue(detail.isLastInStage());
        assertNull(detail.getApproverRuntimeData());
        // An unknown record id still yields a detail object, only with a null stage.
        assertNull(governanceApi.getLifecycleDetail(PropertiesUtil.newUuid()).getStage());

        // Adding a stage returns the same category that looking it up by name finds.
        assertEquals(governanceApi.addLifecycleStage("Pre Production"), governanceApi.getLifecycleStage("Pre Production"));
        // The value comes from the label, for example "Pre Production" becomes "pre_production".
        assertEquals("pre_production", governanceApi.getLifecycleStage("Pre Production").getVal());
        // A label that was never added finds no category.
        assertNull(governanceApi.getLifecycleStage("Retired"));
    }

    @Test
    public void myGovernedArtifactsArePagedAndSorted() {
        // A uuid-based user name keeps this test's ownership apart from other data.
        String me = "user-" + PropertiesUtil.newUuid();
        login(me);
        GovernanceProcess process = twoStages();
        for (String name : Arrays.asList("Billing", "Archive", "Catalog")) {
            ArtifactBase artifact = artifact(SERVICE, name);
            artifact.set_owner(me);
            manageApi.governArtifact(artifact, process);
        }
        ArtifactBase foreign = artifact(SERVICE, "Foreign");
        // Foreign is only writable by the user, not owned, so the query of my artifacts leaves it
        // out.
        foreign.get_writers().add(me);
        manageApi.governArtifact(foreign, process);

        // Page 0 of size 2, sorted by name descending, stage DRAFT: the three owned names order as
        // Catalog, Billing, Archive, and the page keeps the first two.
        PaginatedResult<Map<String, Object>> page = governanceApi.findMyGovernedArtifacts(new Pagination(0, 2),
                new Order("name", false), new HibernateQueryFilter().add("stage", "DRAFT"));
        // The total counts all matches, 3, not just the two on the page.
        assertEquals(3, page.getTotalCount());
        assertEquals(Arrays.asList("Catalog", "Billing"), Arrays.asList(page.getResult().get(0).get("name"),
                page.getResult().get(1).get("name")));
        // All four artifacts share the process, including the foreign one.
        assertEquals(4, governanceApi.findGovernedArtifactsForProcess(null, null, null, process.getId()).getTotalCount());
    }

    @Test
    public void governanceAtAPastTime() throws Exception {
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        Uuid uuid = artifact.get_uuid();
        GovernanceSlicesApi slices = bean(GovernanceSlicesApi.class);
        // Each pause puts the sampled instants strictly between the governance events: before
        // governing, in draft, in review, and after ungoverning.
        Date before = new Date();
        Thread.sleep(5);
        GovernanceRecord record = manageApi.governArtifact(artifact, twoStages());
        Thread.sleep(5);
        Date inDraft = new Date();
        Thread.sleep(5);
        bean(PromotionApi.class).nextStage(record, stage("review"));
        Thread.sleep(5);
        Date inReview = new Date();
        Thread.sleep(5);
        manageApi.ungovernArtifactWithSubtree(uuid);

        assertFalse(slices.isGovernedInTime(uuid, before));
        assertTrue(slices.isGovernedInTime(uuid, inDraft));
        assertFalse(slices.isGovernedInTime(uuid, new Date()));
        Map<Uuid, GovernanceHistoryRecord> atReview = slices.getGovernanceHistoryRecords(Collections.singletonList(uuid), inReview, null);
        // The slice at inReview is the next-state record for review, so time slicing picks the
        // record valid at that instant.
        assertEquals(stage("review"), ((NextStateHistoryRecord) atReview.get(uuid)).getState());
    }

    @Test
    public void aTreeChangesWithNewRevisionsAndMembers() {
        ArtifactBase root = artifact(SERVICE, "Root");
        GovernanceRecord record = manageApi.governArtifact(root, twoStages());
        // A record that was never approved counts as changed.
        assertTrue("never approved", treeApi.hasTreeChangedSinceLastApprove(root.get_uuid()));
        // Marking the current revision approved makes the tree unchanged.
        record.setLastApprovedRevision(root.get_revision());
        assertFalse(treeApi.hasTreeChangedSinceLastApprove(root.get_uuid()));
        // After saving the artifact, the tree counts as changed again.
        bean(RepositoryService.class).saveArtifact(root);
        assertTrue(treeApi.hasTreeChangedSinceLastApprove(root.get_uuid()));
    }
}
