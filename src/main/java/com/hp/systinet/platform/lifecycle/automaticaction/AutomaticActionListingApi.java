package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Automatic action card is an independent entity which contains basic information about an automatic action.
 * Collection below represents available automatic actions for given artifact type and state.
 */
public interface AutomaticActionListingApi {

    /**
     * Returns list of feed cards of available automatic actions for given artifact type and state.
     *
     * @param stage             Optional state restriction. May be {@code null}.
     * @param artifactType      artifact type for which we want to obtain automatic actions. Might be null.
     * @param exclusionsFilter  Optional filtered automatic action ids for those 
     *                          a mutual exclusion has to be checked. Set on input, in place the ones
     *                          which should be kept here (the existing ones and ones not conflicting with
     *                          the existing ones). May be {@code null}.
     * @return Collection of feed cards of applicable automatic actions.
     */
    List<AutomaticActionMetadata> listAutomaticActions(Category stage, ArtifactType artifactType, List<String> exclusionsFilter);

    /**
     * Return automatic action metadata with metadata id.
     *
     * @param id id of metadata
     * @return automatic action metadata
     */
    AutomaticActionMetadata getAutomaticActionMetadata(String id);

    /**
     * Returns all automatic actions.
     *
     * @return all automatic actions.
     */
    Set<AutomaticActionMetadata> getAllAutomaticActions();

    /**
     * Returns sorted list of AutomaticActionMetadata.
     *
     * @param ids list of Automatic action identifiers
     * @return list of AutomaticActionMetadata
     */
    List<AutomaticActionMetadata> getSortedListAutomaticActionMetadata(Collection<String> ids);
}
