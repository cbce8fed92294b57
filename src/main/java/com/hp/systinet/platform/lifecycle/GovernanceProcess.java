/*
 * Holds a governance process definition: an ordered list of stages whose first entry is the
 * initial stage, plus the artifact types it applies to, availability flags, requirement categories
 * and an optional visual layout stored as bytes. Lookups by category, category value or id walk
 * the stage list in order, and each one points the stage it finds back at this process before
 * returning it. setInitialStage reorders the same list in place so the chosen stage comes first,
 * then hands the process to an InitialStageInitialization bean that is looked up lazily. clone
 * builds a detached copy with fresh types, requirements and stages, and resets the deprecated and
 * available flags.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.InitialStageInitialization;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.spring.BeanFactoryHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;

public class GovernanceProcess extends LifecycleBase {

    public static final int MAX_NAME_LENGTH = 200;
    public static final int MAX_DESCRIPTION_LENGTH = 2000;

    /**
     * Marked transient, so Java serialization of this object leaves the id out while version is
     * kept.
     */
    private transient Long id;
    private Integer version;

    private String name;
    private String description;
    private ArtifactType primaryArtifactType;
    private Set<ArtifactType> applicableTo = new HashSet<ArtifactType>();

    /**
     * Order is meaningful: index 0 is the initial stage, read by getInitialState and rewritten by
     * setInitialStage.
     */
    private List<GovernanceState> states = new ArrayList<GovernanceState>();

    private Boolean deprecated = Boolean.FALSE;    // flag that this process is deprecated and shouldn't be used for
                                                   // governance, but it should be kept for current lifecycle history
                                                   // and it can be under approval
    private Boolean available = Boolean.FALSE;     // availability of this process for using it for governance

    private String governanceProcessAdministrator;

    /**
     * Unlike deprecated and available, clone copies this flag from the source as it is.
     */
    private Boolean defaultProcess = Boolean.FALSE;
    // related basic requirements
    private Set<Category> positiveRequirements = new HashSet<Category>();
    private Set<Category> negativeRequirements = new HashSet<Category>();

    /**
     * Raw bytes; the string accessors at the end of the class treat them as UTF-8 text.
     */
    private byte[] visualInfo;

    /**
     * Filled from the bean factory on first use; being protected, a subclass can set it beforehand
     * and so skip the lookup.
     */
    protected InitialStageInitialization initialStageInitialization;


    public byte[] getVisualInfo() {
        return visualInfo;
    }

    public void setVisualInfo(byte[] visualInfo) {
        this.visualInfo = visualInfo;
    }

    public Set<ArtifactType> getApplicableTo() {
        return applicableTo;
    }

    public void setApplicableTo(Set<ArtifactType> applicableTo) {
        this.applicableTo = applicableTo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Informs about the GovernanceProcess stages.
     * All stages are sorted in correct order.
     * The first stage is thus the initial stage
     * 
     * @return List of stages in right order
     */
    public List<GovernanceState> getStates() {
        return states;
    }

    /**
     * Synchronized so concurrent first callers do not both run the lookup; if the factory returns
     * null, the field stays null and the next call looks again.
     */
    protected synchronized InitialStageInitialization getInitialStageInitialization() {
        if (initialStageInitialization == null) {
            initialStageInitialization = BeanFactoryHelper
                .getBean(InitialStageInitialization.class);
        }
        return initialStageInitialization;
    }

    /**
     * The second getter call returns the cached bean; when no bean can be found, initialization is
     * skipped without error.
     */
    public void initInitialStage() {
        if (getInitialStageInitialization() != null) {
            getInitialStageInitialization().init(this);
        }
    }

    public void setStates(List<GovernanceState> states) {
        this.states = states;
    }

    public boolean hasState(Category stageCategory) {
        return hasState(stageCategory.getVal());
    }

    /**
     * Matches on the category's string value and stops at the first stage that matches; it reads
     * the field directly, so a null list throws.
     */
    public boolean hasState(String stageCategoryValue) {
        for (GovernanceState governanceState : states) {
            Category category = governanceState.getState();
            if (category.getVal().equals(stageCategoryValue)) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Compares whole Category objects with equals, whereas the String overload compares getVal();
     * the null result means no stage matched.
     */
    public GovernanceState getState(Category stateCat) {
        for (GovernanceState state : getStates()) {
            if (state.getState().equals(stateCat)) {
                state.setProcess(this);
                return state;
            }
        }
        return null;
    }

    /**
     * Finds GovernanceState for given Category represented as String
     *
     * @param stateCategoryValue Category value of required GovernanceState
     */
    public GovernanceState getState(String stateCategoryValue) {
        for (GovernanceState governanceState : getStates()) {
            Category category = governanceState.getState();
            if (category.getVal().equals(stateCategoryValue)) {
                governanceState.setProcess(this);
                return governanceState;
            }
        }
        return null;
    }

    /**
     * Calls equals on each stage's id, so a stage whose id is still null throws
     * NullPointerException; a null argument simply matches nothing.
     */
    public GovernanceState getState(Long id) {
        for (GovernanceState state : getStates()) {
            if (state.getId().equals(id)) {
                state.setProcess(this);
                return state;
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups, this one is null-safe and returns null for a null or empty stage
     * list.
     */
    public GovernanceState getInitialState() {
        if (states != null && !states.isEmpty()) {
            GovernanceState state = states.get(0);
            state.setProcess(this);
            return state;
        }
        return null;
    }

    public Category getInitialStateCategory() {
        GovernanceState initialState = getInitialState();
        if (initialState != null)
            return initialState.getState();
        return null;
    }

    /**
     * For stages [draft, review] this returns draft's category value.
     */
    public String getInitialStateCategoryValue() {
        GovernanceState initialState = getInitialState();
        if (initialState != null)
            return initialState.getState().getVal();
        return null;
    }

    /**
     * Example: stages [A, B, C] and value C give [C, A, B], since the loop skips C by identity. An
     * unknown value makes Validate.notNull throw IllegalArgumentException before the list is
     * touched. The list is changed in place, so any list a caller got from getStates() shows the
     * new order.
     */
    public void setInitialStage(String stateCategoryValue) {
        GovernanceState newInitialStage = getState(stateCategoryValue);
        Validate.notNull(newInitialStage);

        // A copy is taken because the list is cleared and refilled; adding to the list being
        // iterated would throw ConcurrentModificationException.
        List<GovernanceState> tmpStates = new ArrayList<GovernanceState>(states);
        states.clear();
        states.add(newInitialStage);
        for (GovernanceState state : tmpStates) {
            if (state != newInitialStage)
                states.add(state);
        }
        initInitialStage();
    }

    /**
     * Returns false when the source stage is unknown; otherwise the decision is left to the source
     * stage's hasNextState.
     */
    public boolean hasTransition(String sourceStageCatValue, String targetStageCatValue) {
        GovernanceState state = getState(sourceStageCatValue);
        if (state != null) {
            return state.hasNextState(targetStageCatValue);
        }
        return false;
    }
    
    public Boolean isAvailable() {
        return available;
    }

    /**
     * JavaBeans introspection recognises "is" getters only for primitive boolean, so this Boolean
     * property also gets a "get" form.
     */
    public Boolean getAvailable() {
        return isAvailable();
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public Boolean isDefaultProcess() {
        return defaultProcess;
    }

    public Boolean getDefaultProcess() {
        return isDefaultProcess();
    }

    public void setDefaultProcess(Boolean defaultProcess) {
        this.defaultProcess = defaultProcess;
    }

    public Boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public String getGovernanceProcessAdministrator() {
        return governanceProcessAdministrator;
    }

    public void setGovernanceProcessAdministrator(String governanceProcessAdministrator) {
        this.governanceProcessAdministrator = governanceProcessAdministrator;
    }

    public ArtifactType getPrimaryArtifactType() {
        return primaryArtifactType;
    }

    public void setPrimaryArtifactType(ArtifactType primaryArtifactType) {
        this.primaryArtifactType = primaryArtifactType;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Set<Category> getPositiveRequirements() {
        return positiveRequirements;
    }

    public void setPositiveRequirements(Set<Category> positiveRequirements) {
        this.positiveRequirements = positiveRequirements;
    }

    public Set<Category> getNegativeRequirements() {
        return negativeRequirements;
    }

    public void setNegativeRequirements(Set<Category> negativeRequirements) {
        this.negativeRequirements = negativeRequirements;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Built through the constructor rather than super.clone, so the copy's id and version stay
        // null and it gets its own initializer lookup. Its name comes from the "copy_of" message
        // with the original name as argument.
        GovernanceProcess process = new GovernanceProcess();

        process.setName(new L10nLifecycle("copy_of").arg(name).toString());
        process.setDescription(this.description);
        process.setPrimaryArtifactType(this.getPrimaryArtifactType());
        // Artifact types are rebuilt from id and readable name, while primaryArtifactType is
        // shared by reference.
        for (ArtifactType artifactType : this.applicableTo) {
            process.getApplicableTo().add(new ArtifactType(artifactType.getId(), artifactType.getHumanReadableName()));
        }
        for (Category category : this.positiveRequirements) {
            process.getPositiveRequirements().add((Category) category.clone());
        }
        for (Category category : this.negativeRequirements) {
            process.getNegativeRequirements().add((Category) category.clone());
        }
        // A copy always starts as neither deprecated nor available, whatever the source's flags.
        process.setDeprecated(Boolean.FALSE);
        process.setAvailable(Boolean.FALSE);
        process.setGovernanceProcessAdministrator(this.getGovernanceProcessAdministrator());
        process.setDefaultProcess(this.defaultProcess);
        // Each stage is cloned and pointed at the copy, so lookups on the copy never hand back the
        // original's stages.
        for (GovernanceState state : this.states) {
            GovernanceState newState = (GovernanceState) state.clone();
            newState.setProcess(process);
            process.getStates().add(newState);
        }
        // The array is cloned so editing the copy's layout cannot change the original's bytes.
        if (this.visualInfo != null) {
            process.setVisualInfo(this.visualInfo.clone());
        }

        return process;
    }


    /**
     * Returns null when no layout is stored. UTF-8 is a charset every Java platform must support,
     * so the catch only turns a checked exception into an unchecked one.
     */
    public String getVisualInfoString() {
        if (this.visualInfo != null) {
            try {
                return new String(this.visualInfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("UTF-8 not supported");
            }
        }
        return null;
    }

    /**
     * A null argument throws NullPointerException; use setVisualInfo(null) to clear the layout.
     */
    public void setVisualInfoString(String info) {
        try {
            this.visualInfo = info.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported");
        }
    }
}
