/*
 * Adapts the validation runtime data kept by ValidationApiImpl to the policy manager's interfaces.
 * Both getValidations forms pass a predicate to validationApi.validations and wrap each matching
 * entry in a Validation whose getters read that entry only when called. getArtifactLifecycleInfo
 * fetches the artifact's governance record from LifecycleStore once and returns a view built on
 * it. Its tree info asks validationApi for the tree's validations again on every call to
 * getSubArtifactUuids.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.validation.ArtifactLifecycleInfo;
import com.hp.systinet.platform.lifecycle.validation.GovernanceTreeInfo;
import com.hp.systinet.platform.lifecycle.validation.Validation;
import com.hp.systinet.platform.lifecycle.validation.ValidationPmApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The policy manager's view of the lifecycle validations.
 */
public class ValidationPmApiImpl implements ValidationPmApi {

    @Autowired
    private ValidationApiImpl validationApi;
    @Autowired
    private LifecycleStore store;

    public List<Validation> getValidations() {
        return validations(validationApi.validations(data -> true));
    }

    public List<Validation> getValidations(List<String> artifactUuids) {
        // Matching compares the toString form of the artifact uuid with the list's entries, so
        // callers must pass uuids in that form; an empty list yields an empty result.
        return validations(validationApi.validations(data -> artifactUuids.contains(data.getGovernanceRecord().getArtifactUuid().toString())));
    }

    /**
     * The returned list is new and holds one anonymous Validation per entry, in the order
     * validationApi returned them; no value is read from an entry until one of its getters is
     * called.
     */
    private static List<Validation> validations(List<ValidationRuntimeData> data) {
        List<Validation> validations = new ArrayList<Validation>();
        for (final ValidationRuntimeData validation : data) {
            validations.add(new Validation() {
                public Uuid getRootUuid() {
                    return validation.getGovernanceRecord().getRootArtifactUuid();
                }

                public Uuid getArtifactUuid() {
                    return validation.getGovernanceRecord().getArtifactUuid();
                }

                public Uuid getTechnicalPolicyUuid() {
                    return validation.getTechnicalPolicyUuid();
                }

                public Boolean isRequired() {
                    return validation.getRequired();
                }
            });
        }
        return validations;
    }

    /**
     * A governed artifact's tree info lists the artifacts of its tree that have validations.
     */
    public ArtifactLifecycleInfo getArtifactLifecycleInfo(final String artifactUuid) {
        // The record is looked up once here; when none exists, isRootArtifact and isGoverned
        // answer false and getGovernanceTreeInfo answers null, while getArtifactUuid still returns
        // the argument.
        final GovernanceRecord record = store.getRecord(new Uuid(artifactUuid));
        return new ArtifactLifecycleInfo() {
            public String getArtifactUuid() {
                return artifactUuid;
            }

            public boolean isRootArtifact() {
                return record != null && record.isRoot();
            }

            public boolean isGoverned() {
                return record != null && record.isGoverned();
            }

            public GovernanceTreeInfo getGovernanceTreeInfo() {
                return record == null ? null : new GovernanceTreeInfo() {
                    public String getRootArtifactUuid() {
                        return record.getRootArtifactUuid().toString();
                    }

                    public List<String> getSubArtifactUuids() {
                        List<String> uuids = new ArrayList<String>();
                        // An artifact with several validations is listed once, at the position of
                        // its first one; an artifact of the tree with no validation does not
                        // appear at all.
                        for (ValidationRuntimeData validation : validationApi.findValidationsForTree(record.getRootArtifactUuid())) {
                            String uuid = validation.getGovernanceRecord().getArtifactUuid().toString();
                            if (!uuids.contains(uuid)) {
                                uuids.add(uuid);
                            }
                        }
                        return uuids;
                    }

                    public boolean isRootArtifact(String uuid) {
                        // Compares string forms, so the argument must look like Uuid.toString
                        // output; a null argument gives false.
                        return getRootArtifactUuid().equals(uuid);
                    }
                };
            }
        };
    }
}
