/*
 * Walks one service through a three-stage governance process from start to end, using only beans
 * taken from the Spring context and the thread's current SecurityContext. main saves two
 * artifacts, builds and publishes the process, governs the service and joins the manual to its
 * tree. requestApproval and vote switch the current user before each call, because the approval
 * and voting beans act as whoever is logged in. The first round gets two yes votes and the service
 * is promoted to testing. The second round gets one no vote, after which the failure reasons, the
 * governance history and the audit events are printed.
 */
package com.hp.systinet.platform.lifecycle.example;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.tree.GovernanceTreeApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionInfoApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.promotion.PromotionApi;
import com.hp.systinet.platform.lifecycle.ui_api.HistoryRecordItem;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Does the host's part: loads the lifecycle context, sets the current user, puts two artifacts
 * into the repository and drives a service through an approval that passes and one that fails.
 */
public class LifecycleExample {

    /**
     * Replaces the thread's security context with one for this user with no groups and an empty
     * role map. Every later call in this thread runs as this user until the next login.
     */
    private static void login(String user) {
        SecurityContext.setCurrent(new SecurityContext(user, Collections.<String>emptySet(),
                Collections.<String, Set<String>>emptyMap()));
    }

    /**
     * A per-user voter entry with a required vote count of one, as put into a stage's voter set
     * below.
     */
    private static ApprovalStateDataRecord voter(String user) {
        ApprovalStateDataRecord voter = new ApprovalStateDataRecordUser();
        voter.setName(user);
        voter.setRequiredVotes(1);
        return voter;
    }

    public static void main(String[] args) {
        // Every API bean looked up below comes from this context, and the finally block closes it
        // even when a step throws.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("lifecycle-context.xml");
        try {
            // alice is current while the artifacts are saved and while the process is published
            // and governed, and she is set as owner of both artifacts.
            login("alice");
            ArtifactType serviceType = new ArtifactType("businessService", "Business Service");
            ArtifactType documentType = new ArtifactType("document", "Document");
            ArtifactBase service = new ArtifactBase(PropertiesUtil.newUuid(), "Billing Service", serviceType, "default");
            ArtifactBase manual = new ArtifactBase(PropertiesUtil.newUuid(), "Billing Service Manual", documentType, "default");
            // Both artifacts are saved before any governance call, so the repository holds them
            // when the service is governed and when the manual is joined to its tree by uuid.
            for (ArtifactBase artifact : new ArtifactBase[]{service, manual}) {
                artifact.set_owner("alice");
                context.getBean(RepositoryService.class).saveArtifact(artifact);
            }

            // The process takes services as its primary type and lists documents as applicable,
            // which is the type of the manual joined to the tree below.
            GovernanceProcess process = new GovernanceProcess();
            process.setName("Service lifecycle");
            process.setPrimaryArtifactType(serviceType);
            process.getApplicableTo().add(documentType);
            GovernanceState previous = null;
            // Chains the stages in order: each new stage becomes the next state of the one before,
            // giving development, then testing, then production. previous is null only on the
            // first pass, so development has no predecessor.
            for (String stage : new String[]{"development", "testing", "production"}) {
                GovernanceState state = new GovernanceState(new Category(stage, stage), process);
                process.getStates().add(state);
                if (previous != null) {
                    previous.addNextState(state);
                }
                previous = state;
            }
            // development is given bob and carol as voters and testing only bob; production gets
            // no voter set here.
            process.getState("development").setVoters(new HashSet<ApprovalStateDataRecord>(
                    Arrays.asList(voter("bob"), voter("carol"))));
            process.getState("testing").setVoters(new HashSet<ApprovalStateDataRecord>(Collections.singleton(voter("bob"))));
            // The process is published and saved before governArtifact, which takes this process
            // as its argument.
            context.getBean(ManageProcessApi.class).publishAndSaveProcess(process);
            System.out.println("Published process '" + process.getName() + "' with stages development, testing, production");

            // The returned record is kept for the rest of the run; its state, status and approval
            // flag are read again after each step.
            GovernanceRecord record = context.getBean(ManageGovernanceApi.class).governArtifact(service, process);
            // Joins the manual under the service by uuid; the size printed next is the number of
            // records in the service's flat forest.
            context.getBean(GovernanceTreeApi.class).joinGovernanceTree(manual.get_uuid(), service.get_uuid());
            System.out.println("Governed '" + service.get_name() + "' in stage " + record.getState() + ", with '"
                    + manual.get_name() + "' in its tree: "
                    + context.getBean(GovernanceApi.class).getGovernanceFlatForest(service.get_uuid()).size() + " records");

            // First round in development: both voters approve. alice is logged back in afterwards
            // because the last vote left carol as the current user.
            ApprovalData approval = requestApproval(context, record, "First release");
            vote(context, approval, "bob", true);
            vote(context, approval, "carol", true);
            login("alice");
            System.out.println("Stage approved: " + record.isStateApproved() + "; allowed next stages: "
                    + context.getBean(PromotionApi.class).getAllowedNextStages(record));
            // The stage is named by a new Category with the same name and value as the one built
            // for the process.
            context.getBean(PromotionApi.class).nextStage(record, new Category("testing", "testing"));
            System.out.println("Moved to stage " + record.getState() + ", status " + record.getLifecycleStatus());

            // Second round in testing: bob, its only voter, rejects, and the reasons for the
            // failed promotion of the service are then listed.
            approval = requestApproval(context, record, "Ready for production");
            vote(context, approval, "bob", false);
            for (PromotionProblem problem : context.getBean(PromotionInfoApi.class).getFailedPromotionReasons(service.get_uuid())) {
                System.out.println("Why it failed: " + problem.getType() + " of '" + problem.getArtifact().get_name() + "'");
            }

            System.out.println("History of '" + service.get_name() + "':");
            for (HistoryRecordItem item : context.getBean(GovernanceApi.class).getHistoryRecordItems(service.get_uuid())) {
                System.out.println("  " + item.getSummary());
            }
            System.out.println("Audit trail:");
            // Prints every audit event the dispatcher returns, as its type, result and message.
            for (Event event : EventDispatcher.getEvents()) {
                System.out.println("  " + event.getType() + " " + event.getResult() + ": " + event.getMessage());
            }
        } finally {
            context.close();
        }
    }

    /**
     * alice is logged in as the requester, the description is set on the record, and the approval
     * is started. The approval data is then found by the record's artifact and promotion uuid, and
     * get(0) takes the first entry, so startApproval must have created at least one.
     */
    private static ApprovalData requestApproval(ClassPathXmlApplicationContext context, GovernanceRecord record, String description) {
        login("alice");
        record.setApprovalDescription(description);
        context.getBean(ManageApprovalApi.class).startApproval(record);
        System.out.println("alice requested approval of stage " + record.getState() + " (" + description + "), status "
                + record.getLifecycleStatus());
        return context.getBean(ApprovalApi.class).getApprovalData(record.getArtifactUuid(), record.getPromotionUuid(),
                ApprovalData.class).get(0);
    }

    /**
     * Logs in as the voter because the vote is cast as the current user. The printout reads the
     * record back from the approval data and shows state, status, and how many responses of how
     * many voters exist after this vote.
     */
    private static void vote(ClassPathXmlApplicationContext context, ApprovalData approval, String user, boolean yes) {
        login(user);
        context.getBean(VotingApi.class).vote(approval, new ApprovalResponse(user, yes));
        GovernanceRecord record = approval.getGovernanceRecord();
        System.out.println(user + " voted " + (yes ? "yes" : "no") + ": stage " + record.getState() + ", status "
                + record.getLifecycleStatus() + ", votes " + approval.getResponses().size() + " of " + approval.getVoters().size());
    }
}
