/*
 * Defines the approval step of a lifecycle stage: a required vote count plus a set of voter
 * records (users, groups, roles), each unique by principal. It acts only as promotion data, so
 * asking it for plain state data throws, while each promotion request gets a new ApprovalData
 * built from this definition. Sorted views of each voter kind feed copyToStage, which merges this
 * stage's voters into the matching approval definition of another stage or, when none exists,
 * hands off to copyToProcess.
 */
package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.util.LocalizedComparator;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.role.Principal;
import com.systinet.uddi.account.util.AccountHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApprovalStateData extends StateDefinitionData implements ApprovalDefinition {

    private static final Log logger = LogFactory.getLog(StateDefinitionData.class);

    private Integer requiredVotes = 0;
    private Set<ApprovalStateDataRecord> voters = new HashSet<ApprovalStateDataRecord>();

    public ApprovalStateData() {
        super();
        setOnlyForPrimaryRoot(true);
    }

    public Integer getRequiredVotes() {
        return requiredVotes;
    }

    public void setRequiredVotes(Integer requiredVotes) {
        this.requiredVotes = requiredVotes;
    }

    public Set<ApprovalStateDataRecord> getVoters() {
        return voters;
    }

    /**
     * Rejects the whole set when two records resolve to equal principals, for example two user
     * records with the same name; the check uses HashSet.contains, so it relies on Principal's
     * equals and hashCode. On rejection the current voters stay unchanged. On success the given
     * set itself is kept, not a copy, so the caller's later changes to it show here.
     */
    public void setVoters(Set<ApprovalStateDataRecord> voters) {
        Set<Principal> voterPrincipals = new HashSet<Principal>();
        for (ApprovalStateDataRecord asdr : voters) {
            Principal voterPrincipal = asdr.getPrincipal();
            if (voterPrincipals.contains(voterPrincipal)) {
                throw new LifecycleException(L10nLifecycle.getMessage("governanceProcess.voterAlreadyExists", voterPrincipal));
            }
            voterPrincipals.add(voterPrincipal);
        }
        this.voters = voters;
    }

    @Override
    public Boolean isStateData() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean isPromotionData() {
        return Boolean.TRUE;
    }

    /**
     * Approval exists only as promotion data, matching isStateData returning FALSE, so both
     * createData overloads throw.
     */
    @Override
    public RuntimeData createData(ArtifactBase artifact, GovernanceRecord record) {
        throw new UnsupportedOperationException("Method createStateData is not implemented in ApprovalStateData!");
    }

    @Override
    public RuntimeData createData(GovernanceRecord record) {
        throw new UnsupportedOperationException("Method createStateData is not implemented in ApprovalStateData!");
    }

    /**
     * Each call builds a fresh ApprovalData from the record and this definition; canPromote is
     * recomputed via updateCanTransfer only when the new object reports false, so a true value set
     * during construction is kept.
     */
    @Override
    public RuntimeData createPromotionData(ArtifactBase artifact, GovernanceRecord record) {
        // The artifact argument is not used, so the result matches the record-only overload below.
        ApprovalData apd = new ApprovalData(record, this);

        // when data is just created
        if (!apd.getCanPromote()) {
            apd.setCanPromote(apd.updateCanTransfer());
        }

        return apd;
    }

    @Override
    public RuntimeData createPromotionData(GovernanceRecord record) {
        ApprovalData apd = new ApprovalData(record, this);

        // when data is just created
        if (!apd.getCanPromote()) {
            apd.setCanPromote(apd.updateCanTransfer());
        }

        return apd;
    }

    /**
     * Produces an independent definition in which each voter is cloned. The record clones
     * recompute passiveExpiresOn from passiveTimeout relative to the time of cloning rather than
     * copying the old date. Voters go straight into the clone's set, so the duplicate check in
     * setVoters is not run.
     */
    @Override
    public Object clone()
            throws CloneNotSupportedException {
        ApprovalStateData cloneData = new ApprovalStateData();

        cloneData.setRequiredVotes(requiredVotes);

        for (ApprovalStateDataRecord voter : voters) {
            cloneData.getVoters().add((ApprovalStateDataRecord) voter.clone());
        }

        cloneBase(cloneData);

        return cloneData;
    }

    /**
     * Always TRUE, whatever setOnlyForPrimaryRoot stored, including the value set in the
     * constructor.
     */
    @Override
    public Boolean getOnlyForPrimaryRoot() {
        return Boolean.TRUE;
    }

    /**
     * Returns a new TreeSet on each call, so adding to it leaves voters unchanged. Ordering uses
     * the collator on names, and a TreeSet treats comparator-equal elements as one, so two role
     * records whose names the collator ranks equal appear only once.
     */
    public Set<ApprovalStateDataRecordRole> getRoleVoters() {
        Set<ApprovalStateDataRecordRole> set =
                new TreeSet<ApprovalStateDataRecordRole>(
                        new LocalizedComparator<ApprovalStateDataRecord>() {
                            public int compare(ApprovalStateDataRecord approvalStateDataRecord, ApprovalStateDataRecord approvalStateDataRecord1) {
                                return collator.compare(approvalStateDataRecord.getName(), approvalStateDataRecord1.getName());
                            }
                        }
                );
        for (ApprovalStateDataRecord approvalStateDataRecord : getVoters()) {
            if (approvalStateDataRecord instanceof ApprovalStateDataRecordRole) {
                set.add((ApprovalStateDataRecordRole) approvalStateDataRecord);
            }
        }
        return set;
    }

    /**
     * Same ordering and collapsing rules as getRoleVoters, filtered to group records.
     */
    public Set<ApprovalStateDataRecordGroup> getGroupVoters() {
        Set<ApprovalStateDataRecordGroup> set =
                new TreeSet<ApprovalStateDataRecordGroup>(
                        new LocalizedComparator<ApprovalStateDataRecord>() {
                            public int compare(ApprovalStateDataRecord approvalStateDataRecord, ApprovalStateDataRecord approvalStateDataRecord1) {
                                return collator.compare(approvalStateDataRecord.getName(), approvalStateDataRecord1.getName());
                            }
                        }
                );
        for (ApprovalStateDataRecord approvalStateDataRecord : getVoters()) {
            if (approvalStateDataRecord instanceof ApprovalStateDataRecordGroup) {
                set.add((ApprovalStateDataRecordGroup) approvalStateDataRecord);
            }
        }
        return set;
    }

    /**
     * Same ordering and collapsing rules as getRoleVoters, filtered to user records.
     */
    public Set<ApprovalStateDataRecordUser> getUserVoters() {
        Set<ApprovalStateDataRecordUser> set =
                new TreeSet<ApprovalStateDataRecordUser>(
                        new LocalizedComparator<ApprovalStateDataRecord>() {
                            public int compare(ApprovalStateDataRecord approvalStateDataRecord, ApprovalStateDataRecord approvalStateDataRecord1) {
                                return collator.compare(approvalStateDataRecord.getName(), approvalStateDataRecord1.getName());
                            }
                        }
                );
        for (ApprovalStateDataRecord approvalStateDataRecord : getVoters()) {
            if (approvalStateDataRecord instanceof ApprovalStateDataRecordUser) {
                set.add((ApprovalStateDataRecordUser) approvalStateDataRecord);
            }
        }
        return set;
    }

    /**
     * Merges this approval step into destinationStage for destinationArtifactType. Example: if the
     * voters here are group dev and role admin and the destination holds group dev, only a clone
     * of role admin is added to the destination.
     */
    @Override
    public void copyToStage(Category destinationStage,
                            ArtifactType destinationArtifactType) {

        // find stage data
        ApprovalStateData destinationApprovalStateData = null;
        // Takes the first approval definition in the destination stage whose artifact types
        // include the destination type; any later ones are not considered.
        for (StateDefinitionData stateDefinitionData : this.getState().getProcess().getState(destinationStage).getStateData()) {
            if (stateDefinitionData instanceof ApprovalStateData &&
                    (stateDefinitionData.getArtifactTypes().contains(destinationArtifactType))) {
                destinationApprovalStateData = (ApprovalStateData) stateDefinitionData;
                break;
            }
        }

        // if destination stage data was not found
        if (destinationApprovalStateData == null) {
            // No matching approval definition exists there, so the whole definition is handed to
            // copyToProcess.
            copyToProcess(destinationStage, destinationArtifactType);
        } else {
            // else if stage data was found
            // merge state data record
            for (ApprovalStateDataRecord voter : getVoters()) {
                // Matching is by kind and name only; requiredVotes and passive settings of an
                // existing destination voter are left as they are.
                boolean contained = false;

                // compare CurrentStage and DestinationStage voters
                if (voter instanceof ApprovalStateDataRecordUser) {
                    for (ApprovalStateDataRecordUser uv : destinationApprovalStateData.getUserVoters()) {
                        // User names are compared with AccountHelper.equalLoginName, while groups
                        // and roles use exact String equality.
                        contained = contained || AccountHelper.equalLoginName(voter.getName(), uv.getName());
                    }
                } else if (voter instanceof ApprovalStateDataRecordGroup) {
                    for (ApprovalStateDataRecordGroup uv : destinationApprovalStateData.getGroupVoters()) {
                        contained = contained || voter.getName().equals(uv.getName());
                    }
                } else {
                    // Any record that is neither a user nor a group is matched against the role
                    // voters.
                    for (ApprovalStateDataRecordRole uv : destinationApprovalStateData.getRoleVoters()) {
                        contained = contained || voter.getName().equals(uv.getName());
                    }
                }
                // copy not found voter
                if (!contained) {

                    try {
                        // Added directly to the destination's voter set, bypassing setVoters, so
                        // no principal duplicate check runs here.
                        destinationApprovalStateData.getVoters().add(
                                (ApprovalStateDataRecord) voter.clone());
                    } catch (CloneNotSupportedException e) {
                        // A voter that fails to clone is logged and skipped, and the merge
                        // continues with the remaining voters.
                        logger.warn("Cannot clone stage definition data.", e);
                    }
                }
            }
        }
    }

    @Override
    protected Boolean isSame(StateDefinitionData stateDefinitionData) {
        // Any approval definition counts as the same, regardless of its voters or vote count.
        return stateDefinitionData instanceof ApprovalStateData;
    }

    @Override
    protected boolean canCopyToProcess(Category destinationStage,
                                       ArtifactType destinationArtifactType) {
        // Copying to another process is always allowed for approval definitions.
        return true;
    }

}
