package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.annotation.Nullable;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.LifecycleBase;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.security.role.Principal;
import com.hp.systinet.spring.BeanFactoryHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines governance stage and all actions allowed in the process (state entry,
 * state exit actions, next stages etc).
 */

public class GovernanceState extends LifecycleBase {
    /**
     * Entity identifier.
     */
    private Long id;

    /**
     * State category.
     */
    private Category state;

    /**
     * Process to which the state belongs to.
     */
    private GovernanceProcess process;

    /**
     * Definitions of states that may follow current state.
     */
    private Set<NextStage> nextStatesDefinitions = new HashSet<NextStage>();

    /**
     * All action defined for this states that should be done on state entry and
     * exit.
     */
    private Set<StateDefinitionData> stateData = new HashSet<StateDefinitionData>();

    /**
     * State category for next automatic promotion.
     */
    private Category automaticPromotionNextState;

    /**
     * API for managing responsibilities.
     */
    private ResponsibilityApi responsibilityApi;


    /**
     * Should be used only for hibernate
     */
    public GovernanceState() {
    }

    public GovernanceState(Category state, GovernanceProcess process) {
        this.state = state;
        this.process = process;
    }

    /**
     * Looks up the ResponsibilityApi bean once, on first use, because neither constructor sets it.
     * Synchronized so concurrent first callers share one lookup result.
     */
    private synchronized ResponsibilityApi getResponsibilityApi() {
        if (responsibilityApi == null) {
            responsibilityApi = BeanFactoryHelper
                    .getBean(ResponsibilityApi.class);
        }

        return responsibilityApi;
    }

    /**
     * Get all action defined for this states that should be done on state entry
     * and exit.
     * @return All action defined for this states that should be done on state
     *         entry and exit.
     */
    public Set<StateDefinitionData> getStateData() {
        return stateData;
    }

    /**
     * Set all action defined for this states that should be done on state entry
     * and exit.
     * @param stateData -
     *            set of action defined for this states that should be done on
     *            state entry and exit.
     */
    public void setStateData(Set<StateDefinitionData> stateData) {
        this.stateData = stateData;
    }

    /**
     * Get entity identifier.
     * @return Entity identifier.
     */
    public Long getId() {
        return id;
    }

    /**
     * Set entity identifier.
     * @param id -
     *            Entity identifier.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Get state category.
     * @return State category.
     */
    public Category getState() {
        return state;

    }

    /**
     * Set state category.
     * @param state -
     *            state category.
     */
    public void setState(Category state) {
        this.state = state;
    }

    /**
     * Add to state definition data that may follow current state. It's not rewrite existing items.
     * @param nextState - Next governance state.
     * @return False if given nextState cannot be added.
     */
    public boolean addNextState(GovernanceState nextState) {
        // A stage added by GovernanceState alone gets an APPROVAL transition.
        return addNextState(new NextStage(nextState.getState(), NextStage.StageTransition.APPROVAL));
    }

    /**
     * Add to state definition data that may follow current state. It's not rewrite existing items.
     * @param nextState - Next governance state.
     * @param transition - Type of transition between stage.
     * @return False if given nextState cannot be added.
     */
    public boolean addNextState(GovernanceState nextState, NextStage.StageTransition transition) {
        return addNextState(new NextStage(nextState.getState(), transition));
    }

    /**
     * Add to state definition data that may follow current state. It's not rewrite existing items.
     * @param nextStage - Next governance state.
     * @return False if given nextStage cannot be added.
     */
    public boolean addNextState(NextStage nextStage) {
        // At most one AUTOMATIC next stage is allowed, and isAutomaticPromotable() is the guard.
        // Any other transition is always accepted, and adding a duplicate still returns true.
        if (nextStage.getTransition() == NextStage.StageTransition.AUTOMATIC) {
            // One stage can have only one next automatic transition stage.
            if (isAutomaticPromotable()) {
                return false;
            }
            nextStatesDefinitions.add(nextStage);
            // Only the category is kept as the automatic target, so it must be set together with
            // the definition added above.
            setAutomaticPromotionNextState(nextStage);
        } else {
            nextStatesDefinitions.add(nextStage);
        }
        return true;
    }

    /**
     * Remove all states that may follow current state.
     */
    public void clearNextStates() {
        nextStatesDefinitions.clear();
        // Also clears the automatic target, so a later AUTOMATIC add is no longer refused.
        automaticPromotionNextState = null;
    }

    /**
     * Check whether given nextStage is one of states that may follow current
     * state
     * @param nextStage -
     *            state to check.
     * @return 'True' is state is possible state that may follow current one.
     */
    public boolean hasNextState(NextStage nextStage) {
        return nextStatesDefinitions.contains(nextStage);
    }


    /**
     * Check whether given stageCategoryValue is one of states that may follow current
     * state
     *
     * @param stageCategoryValue - state category value to check.
     * @return 'True' is state is possible state that may follow current one.
     */
    public boolean hasNextState(String stageCategoryValue) {
        for (NextStage nextStage : nextStatesDefinitions) {
            // Matches on category value under any transition type.
            if (nextStage.getCategory().getVal().equals(stageCategoryValue)) {
               return true;
            }
        }

        return false;
    }

    /**
     * Return next stage definition by value of its category.
     * @param stageCategoryValue - Search criteria.
     * @return Next stage defintion or null.
     */
    public NextStage getNextState(String stageCategoryValue) {
        // A category may appear once per transition type. When there are several, which one is
        // returned depends on HashSet iteration order.
        for (NextStage nextStage : nextStatesDefinitions) {
            if (nextStage.getCategory().getVal().equals(stageCategoryValue)) {
                return nextStage;
            }
        }
        return null;
    }

    /**
     * Get all states that may follow current state.
     * @return Set of following states.
     */
    public Set<GovernanceState> getNextStates() {
        Set<GovernanceState> myNextStates = new HashSet<GovernanceState>(
                nextStatesDefinitions.size());
        // Needs a process, because each definition is resolved through it. Categories with no
        // matching state in the process are skipped.
        for (NextStage nextStage : nextStatesDefinitions) {
            GovernanceState state = getProcess().getState(
                    nextStage.getCategory());
            if (state != null) {
                myNextStates.add(state);
            }
        }
        return Collections.unmodifiableSet(myNextStates);
    }

    /**
     * Get categories of all states that may follow current state.
     * @return Set of categories.
     */
    public Set<Category> getNextStatesCategories() {
        Set<Category> myNextStatesCategories = new HashSet<Category>(
                nextStatesDefinitions.size());
        for (NextStage nextStage : nextStatesDefinitions) {
            // With no process the result is empty rather than failing.
            if (getProcess() != null) {
                GovernanceState state = getProcess().getState(
                        nextStage.getCategory());
                if (state != null) {
                    myNextStatesCategories.add(state.getState());
                }
            }
        }
        return Collections.unmodifiableSet(myNextStatesCategories);
    }

    /**
     * Set states that may follow current state.
     * @param nextStates -
     *            set of States that may follow current state.
     */
    public void setNextStates(Set<GovernanceState> nextStates) {
        // Convert 'nextStates' to nextStagesDefinition
        setNextStatesDefinitions(new HashSet<NextStage>(nextStates.size()));
        // Every entry becomes an APPROVAL transition and the previous definitions are replaced.
        // The automatic promotion target is left as it was.
        for (GovernanceState governanceState : nextStates) {
            NextStage newNextStage = new NextStage(governanceState.getState(), NextStage.StageTransition.APPROVAL);
            getNextStatesDefinitions().add(newNextStage);
        }
    }

    /**
     * Returns a hash code value for this object.
     * @return Hash code of this governance stage.
     */
    @Override
    public int hashCode() {
        // Unsaved states (null id) all hash to 0. This is consistent with equals, which only
        // matches them by identity.
        return (id == null ? 0 : id.hashCode());
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     * @param obj
     *            the reference object with which to compare.
     * @return <code>true</code> if this object is the same as the obj
     *         argument; <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GovernanceState)) {
            return false;
        }

        GovernanceState other = (GovernanceState) obj;

        // TODO needs to be verified that objects were loaded from database
        if (getId() != null && other.getId() != null) {
            return getId().equals(other.getId());
        } else {
            return false;
        }
    }

    /**
     * Get the process in which the state is present.
     * @return Process of this state.
     */
    public GovernanceProcess getProcess() {
        return process;
    }
    /**
     * Set the process in which the state is present.
     * @param process
     */
    public void setProcess(GovernanceProcess process) {
        this.process = process;
    }

    /**
     * Get collection of states that may follow this state.
     * @return - collection of next stage definitions.
     */
    public Set<NextStage> getNextStatesDefinitions() {
        return nextStatesDefinitions;
    }

    /**
     * Set states that may follow this state.
     * @param nextStatesDefinitions
     *            - collection of next stage definitions
     */
    public void setNextStatesDefinitions(Set<NextStage> nextStatesDefinitions) {
        this.nextStatesDefinitions = nextStatesDefinitions;
    }

    /**
     * The copy has no id and no cached ResponsibilityApi. It shares the process and the state
     * category, but gets its own copies of the next-stage and state-data sets; the copied state
     * data belongs to the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        GovernanceState newState = new GovernanceState(state, process);
        // nextStates and nextStatesDefinitions
        for (NextStage nextState : nextStatesDefinitions) {
            newState.getNextStatesDefinitions().add(
                            (NextStage) nextState.clone());
        }

        // StateDefinitionDataBase
        for (StateDefinitionData data : stateData) {
            try {
                StateDefinitionData newData = (StateDefinitionData) data.clone();
                newData.setState(newState);
                newState.getStateData().add(newData);
            } catch (CloneNotSupportedException e) {
                // A failing state-data clone is reported as a LifecycleException carrying the
                // cannot_clone_governance_process message.
                throw new LifecycleException(new L10nLifecycle(
                        "cannot_clone_governance_process"), e);
            }
        }

        // automatic promotion
        if (automaticPromotionNextState != null) {
            // Unlike the state category, the automatic target is cloned, not shared.
            newState.setAutomaticPromotionNextState((Category) automaticPromotionNextState.clone());
        }

        return newState;
    }

    /**
     * Get state category for next automatic promotion.
     * @return State category.
     */
    public Category getAutomaticPromotionNextState() {
        return automaticPromotionNextState;
    }

    /**
     * Sets state category for automatic promotion.
     * @param automaticPromotionNextState - State category.
     */
    public void setAutomaticPromotionNextState(Category automaticPromotionNextState) {
        this.automaticPromotionNextState = automaticPromotionNextState;
    }

    /**
     * Sets state category for automatic promotion.
     * @param nextStage - State category.
     */
    public void setAutomaticPromotionNextState(NextStage nextStage) {
        // Only the category is stored and the transition type is not checked. Passing null clears
        // automatic promotion.
        if (nextStage != null) {
            automaticPromotionNextState = nextStage.getCategory();
        } else {
            automaticPromotionNextState = null;
        }
    }

    /**
     * Is state marked as promotable.
     * @return True if state is promotable, false otherwise.
     */
    public boolean isAutomaticPromotable() {
        // Derived solely from the stored target category. No separate flag exists.
        return (automaticPromotionNextState != null);
    }

    //------------------------- Responsibilities ---------------------------
    /**
     * Returns list of user that can logically vote in this state.
     * They can be active as principal or membership on the support institution of the people.
     * Could be used to fetch data for {@link #setVoters setVoters}
     *
     * @return list of users having logical access to process to execute some operations.
     */
    @NotNull
    public Set<ApprovalStateDataRecord> getVoters() {
        // Responsibility data is kept by ResponsibilityApi and keyed by this state; none of it is
        // stored on this object.
        return getResponsibilityApi().getVoters(this);
    }

    /**
     * Sets list of user that can logically vote in this state.
     * They can be active as principal or membership on the support institution of the people.
     *
     * @param voters list of users having logical access to process to execute some operations.
     */
    public void setVoters(@NotNull Set<ApprovalStateDataRecord> voters) {
        getResponsibilityApi().setVoters(voters, this);
    }

    /**
     * Returns list of users having physical readonly access to this state.
     *
     * @return List of users having readonly access to this state.
     */
    @NotNull
    public Set<Principal> getPrincipalsWithReadOnlyAccess() {
        return getResponsibilityApi().getPrincipalsWithReadOnlyAccess(this);
    }

    /**
     * Sets list of users having physical readonly access to this state.
     *
     * @param readOnlyPrincipals List of users having readonly access to this state.
     */
    public void setPrincipalsWithReadOnlyAccess(@NotNull Set<Principal> readOnlyPrincipals) {
        getResponsibilityApi().setPrincipalsWithReadOnlyAccess(readOnlyPrincipals, this);
    }

    /**
     * Returns list of users having physical read-write access to this state.
     *
     * @return List of users having read-write access to this state.
     */
    @NotNull
    public Set<Principal> getPrincipalsWithReadWriteAccess() {
        return getResponsibilityApi().getPrincipalsWithReadWriteAccess(this);
    }

    /**
     * Sets list of users having physical read-write access to this state.
     *
     * @param readWritePrincipals List of users having read-write access to this state.
     */
    public void setPrincipalsWithReadWriteAccess(@NotNull Set<Principal> readWritePrincipals) {
        getResponsibilityApi().setPrincipalsWithReadWriteAccess(readWritePrincipals, this);
    }

    /**
     * Returns actual state owner.
     *
     * @return ActualState owner.
     */
    @Nullable
    public Principal getPrincipalOwner() {
        return getResponsibilityApi().getPrincipalOwner(this);
    }

    /**
     * Sets actual state owner.
     *
     * @param owner ActualState owner.
     */
    public void setPrincipalOwner(@Nullable Principal owner) {
        getResponsibilityApi().setPrincipalOwner(owner, this);
    }

    /**
     * A null event is accepted by ResponsibilityApi.setShare.
     */
    public void setShare(AutomaticActionEvent when) {
        getResponsibilityApi().setShare(when, this);
    }

    public AutomaticActionEvent getShare() {
        // May return null.
        return getResponsibilityApi().getShare(this);
    }
}
