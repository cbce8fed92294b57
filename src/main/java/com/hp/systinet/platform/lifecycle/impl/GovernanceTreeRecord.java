/*
 * Node of an in-memory governance tree. It wraps either a live GovernanceRecord or a
 * GovernanceHistoryRecord and adds a parent link, ordered children and a level number.
 * setGovernanceTreeNode picks the slot by type, while getTreeNode and getArtifactUuid prefer the
 * live record when both are set. toUuidList flattens the subtree depth-first, each node before its
 * children.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactTreeRecord;

import java.util.LinkedList;
import java.util.List;

public class GovernanceTreeRecord implements ArtifactTreeRecord {

    /**
     * Starts empty so toUuidList works before setSubRecords is called. getSubRecords returns this
     * same list, so children added through it get no parent link.
     */
    private List<GovernanceTreeRecord> subRecords = new LinkedList<GovernanceTreeRecord>();
    private GovernanceTreeRecord parentTreeRecord;
    private GovernanceRecord governanceRecord;
    private GovernanceHistoryRecord governanceHistoryRecord;
    private int treeLevelNumber;

    public GovernanceRecord getGovernanceRecord() {
        return governanceRecord;
    }

    /**
     * Anything that is not a GovernanceRecord is cast to GovernanceHistoryRecord, so another
     * GovernanceTreeNode implementation throws ClassCastException. Null takes the else branch and
     * clears the history slot. The other slot is never cleared, so two calls with different kinds
     * fill both slots.
     */
    public void setGovernanceTreeNode(GovernanceTreeNode governanceTreeNode) {
        if(governanceTreeNode instanceof GovernanceRecord)
            governanceRecord = (GovernanceRecord)governanceTreeNode;
        else
            governanceHistoryRecord = (GovernanceHistoryRecord)governanceTreeNode;
    }

    public GovernanceTreeRecord getParentTreeRecord() {
        return parentTreeRecord;
    }

    public void setParentTreeRecord(GovernanceTreeRecord parentTreeRecord) {
        this.parentTreeRecord = parentTreeRecord;
    }

    public List<GovernanceTreeRecord> getSubRecords() {
        return subRecords;
    }

    /**
     * Does not set the children's parent reference; callers must keep setParentTreeRecord
     * consistent.
     */
    public void setSubRecords(List<GovernanceTreeRecord> subRecords) {
        this.subRecords = subRecords;
    }

    /**
     * Throws NullPointerException when neither slot has been set, because getTreeNode then returns
     * null.
     */
    public Uuid getArtifactUuid() {
        return getTreeNode().getArtifactUuid();
    }

    public GovernanceTreeNode getTreeNode() {
        if(getGovernanceRecord() != null)
            return getGovernanceRecord();
        else
            return getGovernanceHistoryRecord();
    }

    public int getTreeLevelNumber() {
        return treeLevelNumber;
    }

    public void setTreeLevelNumber(int treeLevelNumber) {
        this.treeLevelNumber = treeLevelNumber;
    }

    /**
     * Example: root A with children B and D, where B has child C, gives [A, B, C, D]. The
     * recursion goes as deep as the tree.
     */
    public List<Uuid> toUuidList() {
        List<Uuid> uuids = new LinkedList<Uuid>();
        uuids.add(getArtifactUuid());

        for(GovernanceTreeRecord subRecord : subRecords)
            uuids.addAll(subRecord.toUuidList());

        return uuids;
    }

    public GovernanceHistoryRecord getGovernanceHistoryRecord() {
        return governanceHistoryRecord;
    }
}
