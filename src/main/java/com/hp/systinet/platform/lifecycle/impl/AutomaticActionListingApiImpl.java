/*
 * Filters, orders and looks up the AutomaticActionMetadata beans injected as a list.
 * listAutomaticActions combines a stage-and-type check with a mutual-exclusion check against the
 * ids in the caller's filter, sorts the result by priority and writes the kept ids back into that
 * filter. The other methods search the same list by id.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.automaticaction.ArtifactTypeStagePair;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionListingApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lists the automatic actions whose AutomaticActionMetadata beans the context holds.
 */
public class AutomaticActionListingApiImpl implements AutomaticActionListingApi {

    /**
     * Ascending by priority through compareTo. Equal priorities keep list order, since
     * Collections.sort is stable.
     */
    private static final Comparator<AutomaticActionMetadata> BY_PRIORITY = new Comparator<AutomaticActionMetadata>() {
        public int compare(AutomaticActionMetadata a1, AutomaticActionMetadata a2) {
            return a1.getPriority().compareTo(a2.getPriority());
        }
    };

    /**
     * With required set to false, the empty list stays when the context has no metadata beans.
     */
    @Autowired(required = false)
    private List<AutomaticActionMetadata> metadata = Collections.emptyList();

    /**
     * Keeps the actions compatible with the stage and type (when both are given), then drops those
     * in conflict with the actions named in the filter, which stay. The filter is refilled with the
     * ids that are kept.
     */
    public List<AutomaticActionMetadata> listAutomaticActions(Category stage, ArtifactType artifactType,
                                                              List<String> exclusionsFilter) {
        // A null filter counts as empty: nothing can conflict, and nothing is written back.
        List<String> existing = exclusionsFilter == null ? Collections.<String>emptyList() : exclusionsFilter;
        List<AutomaticActionMetadata> result = new ArrayList<AutomaticActionMetadata>();
        for (AutomaticActionMetadata action : metadata) {
            // An id already in the filter skips the conflict check, so it stays even if it
            // excludes another filter entry. Example: filter [x], and y lists x as mutually
            // exclusive, so y is dropped and x is kept.
            if (isCompatible(action, stage, artifactType)
                    && (existing.contains(action.getId()) || !conflicts(action, existing))) {
                result.add(action);
            }
        }
        Collections.sort(result, BY_PRIORITY);
        // The caller's filter list is rewritten in place, so it must be mutable; afterwards it
        // holds the kept ids in priority order.
        if (exclusionsFilter != null) {
            exclusionsFilter.clear();
            for (AutomaticActionMetadata action : result) {
                exclusionsFilter.add(action.getId());
            }
        }
        return result;
    }

    private boolean isCompatible(AutomaticActionMetadata action, Category stage, ArtifactType artifactType) {
        // If either the stage or the type is missing, every action counts as compatible.
        if (stage == null || artifactType == null) {
            return true;
        }
        for (ArtifactTypeStagePair pair : action.getCompatibleStages()) {
            if (pair.isArtifactTypeAndStateAcceptable(artifactType, stage)) {
                return true;
            }
        }
        return false;
    }

    private boolean conflicts(AutomaticActionMetadata action, List<String> existingIds) {
        for (String existingId : existingIds) {
            AutomaticActionMetadata existing = getAutomaticActionMetadata(existingId);
            // Exclusion is checked in both directions. A filter id with no metadata bean is
            // checked only through the candidate's own list.
            if (action.getMutuallyExclusiveActions().contains(existingId)
                    || (existing != null && existing.getMutuallyExclusiveActions().contains(action.getId()))) {
                return true;
            }
        }
        return false;
    }

    public AutomaticActionMetadata getAutomaticActionMetadata(String id) {
        // Returns the first action with an equal id, or null when none matches; every bean must
        // have a non-null id.
        for (AutomaticActionMetadata action : metadata) {
            if (action.getId().equals(id)) {
                return action;
            }
        }
        return null;
    }

    public Set<AutomaticActionMetadata> getAllAutomaticActions() {
        // A new set, so changes to it do not reach the injected list.
        return new HashSet<AutomaticActionMetadata>(metadata);
    }

    public List<AutomaticActionMetadata> getSortedListAutomaticActionMetadata(Collection<String> ids) {
        List<AutomaticActionMetadata> result = new ArrayList<AutomaticActionMetadata>();
        for (AutomaticActionMetadata action : metadata) {
            // Ids with no metadata bean are skipped silently. The result follows priority, not the
            // order of the given ids.
            if (ids.contains(action.getId())) {
                result.add(action);
            }
        }
        Collections.sort(result, BY_PRIORITY);
        return result;
    }
}
