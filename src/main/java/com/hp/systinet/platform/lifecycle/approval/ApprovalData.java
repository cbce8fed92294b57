/*
 * Tracks the voting for one approval step at run time: voter records cloned from the step's
 * ApprovalStateData, the vote threshold, and the ApprovalResponse set received so far. The status
 * methods group those responses by user, group or role and pair them with the matching voter
 * records. updateCanTransfer combines the results into the yes/no value stored as canPromote.
 * canUserVote and checkApprover read the current SecurityContext and the artifact's domain, which
 * they fetch through a RepositoryService looked up lazily from the bean factory.
 */
package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.util.LocalizedComparator;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.spring.BeanFactoryHelper;
import com.systinet.uddi.account.util.AccountHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApprovalData extends RuntimeData implements ApprovalDefinition {
    private static final Log logger = LogFactory.getLog(ApprovalData.class);
    /**
     * Static, so one lookup is shared by every instance and the field is not part of the
     * serialized form.
     */
    private static RepositoryService repositoryService;
    /**
     * Starts empty; callers can add to the returned set or replace it with setResponses.
     */
    private Set<ApprovalResponse> responses = new HashSet<ApprovalResponse>();

    public Integer getRequiredVotes() {
        return requiredVotes;
    }

    public void setRequiredVotes(Integer requiredVotes) {
        this.requiredVotes = requiredVotes;
    }

    public Set<ApprovalStateDataRecord> getVoters() {
        return voters;
    }

    public void setVoters(Set<ApprovalStateDataRecord> voters) {
        this.voters = voters;
    }

    /**
     * Defaults to zero, so an instance made with the no-argument constructor meets the overall
     * threshold with no votes.
     */
    private Integer requiredVotes = 0;
    private Set<ApprovalStateDataRecord> voters = new HashSet<ApprovalStateDataRecord>();

    public ApprovalData() {
    }

    /**
     * Voters are cloned so that changes to this runtime copy do not touch the definition's
     * records. A voter whose clone fails is logged and left out rather than stopping construction.
     */
    public ApprovalData(GovernanceRecord record, ApprovalStateData governanceStateData) {
        super(record, governanceStateData);
        setPromotionUuid(record.getPromotionUuid());
        this.requiredVotes = governanceStateData.getRequiredVotes();
        this.voters = new HashSet<ApprovalStateDataRecord>(governanceStateData.getVoters().size());
        for (ApprovalStateDataRecord voter : governanceStateData.getVoters()) {
            try {
                this.voters.add((ApprovalStateDataRecord) voter.clone());
            } catch (CloneNotSupportedException e) {
                logger.error(e.getMessage(), e); // should not ever happen
            }
        }

        // No responses exist yet, so canPromote starts true only when the threshold is zero or
        // less and every voter record with a nonzero requirement accepts an empty response set.
        // For example, a definition requiring 0 votes whose records all require 0 starts
        // promotable.
        setCanPromote(updateCanTransfer());

    }

    public Set<ApprovalResponse> getResponses() {
        return responses;
    }

    public void setResponses(Set<ApprovalResponse> responses) {
        this.responses = responses;
    }

    /**
     * Returns FALSE as soon as any response is negative. Otherwise it compares the counted votes
     * with the threshold and then checks each voter record's own minimum.
     */
    public Boolean updateCanTransfer() {
        // checking disapprovers
        for (ApprovalResponse response : getResponses()) {
            if (!response.getResponse())
                return Boolean.FALSE;
        }

        // checking enough votes
        int positiveVotes = 0;
        // Any negative response has already returned, so every response counted from here on is
        // positive. The user statuses add one each when they hold a vote, and the group and role
        // statuses add the size of their votes sets.
        for (UserVotingStatus status : getUsersStatus()) {
            if (status.getVote() != null)
                positiveVotes++;
        }
        for (GroupVotingStatus status : getGroupsStatus()) {
            positiveVotes += status.getVotes().size();
        }
        for (RoleVotingStatus status : getRolesStatus()) {
            positiveVotes += status.getVotes().size();
        }

        // For example, with a threshold of 3, two counted votes give false and the per-record
        // checks below are skipped.
        boolean canTransfer = (positiveVotes >= getRequiredVotes());
        if (canTransfer) {
            boolean recordOk = true;
            for (ApprovalStateDataRecord voter : getVoters()) {
                // Records requiring zero votes are skipped, so they never block the transfer; each
                // other record decides from the full response set through isThereEnoughVotes.
                if (voter.getRequiredVotes() != 0) {
                    recordOk = recordOk && voter.isThereEnoughVotes(getResponses());
                }
            }

            canTransfer = canTransfer && recordOk;
        }

        return canTransfer;
    }

    public Set<RoleVotingStatus> getRolesStatus() {
        Set<RoleVotingStatus> roleStatus = new LinkedHashSet<RoleVotingStatus>();
        // Each response is filed under every role name it carries, which checkApprover stamps on
        // it, so one response can appear under several roles.
        Map<String, Set<ApprovalResponse>> roleByRoleMap = new HashMap<String, Set<ApprovalResponse>>();
        for (ApprovalResponse response : responses) {
            for (String role : response.getRoleNames()) {
                if (roleByRoleMap.containsKey(role)) {
                    roleByRoleMap.get(role).add(response);
                } else {
                    roleByRoleMap.put(role, new HashSet<ApprovalResponse>());
                    roleByRoleMap.get(role).add(response);
                }
            }
        }

        // sorting voter records to have deterministic order
        List<ApprovalStateDataRecord> sortedVotersList = new ArrayList<ApprovalStateDataRecord>(getVoters());
        // Sorting by the collator's order of names and then inserting into a LinkedHashSet fixes
        // the iteration order of the result.
        Collections.sort(sortedVotersList, new LocalizedComparator<ApprovalStateDataRecord>() {
            public int compare(ApprovalStateDataRecord approvalStateDataRecord, ApprovalStateDataRecord approvalStateDataRecord1) {
                return collator.compare(approvalStateDataRecord.getName(), approvalStateDataRecord1.getName());
            }
        });

        // Only role voter records produce entries. A listed role with no matching responses still
        // gets a status with an empty set, so every listed role appears in the result.
        for (ApprovalStateDataRecord approvalStateDataRecord : sortedVotersList) {
            if (approvalStateDataRecord instanceof ApprovalStateDataRecordRole) {
                String roleName = approvalStateDataRecord.getName();
                if (roleByRoleMap.containsKey(roleName)) {
                    roleStatus.add(new RoleVotingStatus((ApprovalStateDataRecordRole) approvalStateDataRecord, roleByRoleMap.get(roleName)));
                } else {
                    roleStatus.add(new RoleVotingStatus((ApprovalStateDataRecordRole) approvalStateDataRecord, new HashSet<ApprovalResponse>()));
                }
            }
        }

        return roleStatus;
    }

    public Set<GroupVotingStatus> getGroupsStatus() {
        Set<GroupVotingStatus> groupsStatus = new LinkedHashSet<GroupVotingStatus>();
        // Same grouping as getRolesStatus, keyed by the group names stamped on each response.
        Map<String, Set<ApprovalResponse>> groupByGroupMap = new HashMap<String, Set<ApprovalResponse>>();
        for (ApprovalResponse response : responses) {
            for (String group : response.getGroupNames()) {
                if (groupByGroupMap.containsKey(group)) {
                    groupByGroupMap.get(group).add(response);
                } else {
                    groupByGroupMap.put(group, new HashSet<ApprovalResponse>());
                    groupByGroupMap.get(group).add(response);
                }
            }
        }

        // sorting voter records to have deterministic order
        List<ApprovalStateDataRecord> sortedVotersList = new ArrayList<ApprovalStateDataRecord>(getVoters());
        Collections.sort(sortedVotersList, new LocalizedComparator<ApprovalStateDataRecord>() {
            public int compare(ApprovalStateDataRecord approvalStateDataRecord, ApprovalStateDataRecord approvalStateDataRecord1) {
                return collator.compare(approvalStateDataRecord.getName(), approvalStateDataRecord1.getName());
            }
        });

        // Only group records are emitted, in sorted name order, with an empty set for groups that
        // no response names.
        for (ApprovalStateDataRecord approvalStateDataRecord : sortedVotersList) {
            if (approvalStateDataRecord instanceof ApprovalStateDataRecordGroup) {
                String groupName = approvalStateDataRecord.getName();
                if (groupByGroupMap.containsKey(groupName)) {
                    groupsStatus.add(new GroupVotingStatus((ApprovalStateDataRecordGroup) approvalStateDataRecord, groupByGroupMap.get(groupName)));
                } else {
                    groupsStatus.add(new GroupVotingStatus((ApprovalStateDataRecordGroup) approvalStateDataRecord, new HashSet<ApprovalResponse>()));
                }
            }
        }

        return groupsStatus;
    }

    public Set<UserVotingStatus> getUsersStatus() {
        // The TreeSet orders statuses by voting schema name through the collator, and of two
        // statuses whose names the collator ranks equal only the first added is kept. The
        // comparator throws on null statuses.
        Set<UserVotingStatus> usersStatus = new TreeSet<UserVotingStatus>(new LocalizedComparator<UserVotingStatus>() {
            public int compare(UserVotingStatus userVotingStatus, UserVotingStatus userVotingStatus1) {
                if (userVotingStatus != null && userVotingStatus1 != null) {
                    return collator.compare(userVotingStatus.getVotingSchema().getName(), userVotingStatus1.getVotingSchema().getName());
                } else {
                    throw new IllegalArgumentException("Parameters must not be null.");
                }

            }
        });


        Map<String, ApprovalResponse> responseMap = new HashMap<String, ApprovalResponse>(responses.size()); // userName x response
        for (ApprovalResponse response : responses) {
            // Keyed by exact user name; if two responses share a user name, the one iterated last
            // from the HashSet wins.
            responseMap.put(response.getUserName(), response);
        }
        for (ApprovalStateDataRecord approvalStateDataRecord : getVoters()) {
            if (approvalStateDataRecord instanceof ApprovalStateDataRecordUser) {
                String userName = approvalStateDataRecord.getName();
                if (responseMap.containsKey(userName)) {
                    usersStatus.add(new UserVotingStatus((ApprovalStateDataRecordUser) approvalStateDataRecord, responseMap.get(userName)));
                } else {
                    // A user voter without a response gets a status holding null.
                    usersStatus.add(new UserVotingStatus((ApprovalStateDataRecordUser) approvalStateDataRecord, null));
                }
            }
        }
        return usersStatus;
    }

    /**
     * True when at least one response is negative; an empty response set gives false.
     */
    public boolean checkFailed() {
        boolean check = false;
        for (ApprovalResponse response : responses) {
            if (!response.getResponse()) {
                check = true;
                break;
            }
        }
        return check;

    }

    public boolean canUserVote() {
        // Nobody can vote while the governance record is not in transition, and in that case the
        // artifact is not fetched.
        if (!getGovernanceRecord().getInTransition()) {
            return false;
        } else {
            boolean canApprove = false;
            SecurityContext securityContext = SecurityContext.current();
            // The artifact's domain is needed because role membership is checked per domain.
            String domain = getRepositoryService().getArtifact(getGovernanceRecord().getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS).get_domainId();


            // A voter record that is neither a user nor a group record is treated as a role. The
            // current user qualifies if any record matches, by login name, group membership or
            // role in the domain.
            for (ApprovalStateDataRecord voter : getVoters()) {
                if (voter instanceof ApprovalStateDataRecordUser) {
                    canApprove = canApprove || AccountHelper.equalLoginName(voter.getName(), securityContext.getName());
                } else if (voter instanceof ApprovalStateDataRecordGroup) {
                    canApprove = canApprove || securityContext.getGroups().contains(voter.getName());
                } else {
                    canApprove = canApprove || securityContext.getRoles(domain).contains(voter.getName());
                }
            }

            /**
             * If user is not approved yet, he can vote.
             */
            if (canApprove) {
                // A user who already has a response cannot vote again, except the single
                // administrator login named in the condition, which is never blocked by earlier
                // responses.
                for (ApprovalResponse response : getResponses()) {
                    if (AccountHelper.equalLoginName(response.getUserName(), securityContext.getName()) &&
                            !securityContext.getName().equals("systinet:admin")) {
                        return false;
                    }
                }
            }
            return canApprove;

        }
    }

    /**
     * Stamps the response with copies of the current user's group names and role names in the
     * artifact's domain, which the group and role status methods later read. It then reports
     * whether the response's user name exactly equals the current login, and the stamping happens
     * even when the result is false.
     */
    public boolean checkApprover(ApprovalResponse response) {
        String domain = getRepositoryService().getArtifact(getGovernanceRecord().getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS).get_domainId();

        SecurityContext securityContext = SecurityContext.current();

        Set<String> groupNames = new HashSet<String>(securityContext.getGroups());
        Set<String> roleNames = new HashSet<String>(securityContext.getRoles(domain));

        response.setGroupNames(groupNames);
        response.setRoleNames(roleNames);

        return securityContext.getName().equals(response.getUserName());
    }

    @Override
    public void update(StateDefinitionData stateDefinitionData) {
        // nothing to do
    }

    @Override
    public RuntimeData replicate() {
        // The copy takes the promotion UUID, threshold, canPromote and cloned voters, but no
        // responses, so it starts with an empty response set.
        ApprovalData newAD = new ApprovalData();

        super.cloneBase(newAD);

        newAD.setPromotionUuid(getPromotionUuid());
        newAD.setRequiredVotes(getRequiredVotes());
        newAD.setCanPromote(getCanPromote());

        for (ApprovalStateDataRecord record : getVoters())
            try {
                newAD.getVoters().add((ApprovalStateDataRecord) record.clone());
            } catch (CloneNotSupportedException e) {
                // Unlike the constructor, which logs and drops a voter that fails to clone,
                // replication fails as a whole here.
                throw new LifecycleException(new L10nLifecycle("cant_clone_approval_record"), e);
            }

        return newAD;
    }

    @Override
    public boolean canReplicate(StateDefinitionData stateData) {
        // Always false, so this data is never replicated from a state definition.
        return false;
    }

    /**
     * Looks the service up from the bean factory on first use and reuses the cached reference
     * afterwards.
     */
    public synchronized RepositoryService getRepositoryService() {
        if (repositoryService == null) {
            repositoryService = BeanFactoryHelper.getBean(RepositoryService.class);
        }
        return repositoryService;
    }
}
