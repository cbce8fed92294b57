package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.annotation.Nullable;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.security.role.Principal;

import java.util.Set;

/**
 * Holds per-state responsibilities: voters, read-only and read-write principals, owner and share
 * event. GovernanceState delegates every such call here and keeps none of this itself.
 */
public interface ResponsibilityApi {
    /**
     * Returns list of user that can logically vote in this state.<br>
     * They can be active as principal or membership on the support
     * institution of the people.<br>
     * Could be used to fetch data for {@link #setVoters setVoters}
     *
     *
     * @return list of users having logical access to process to
     *         execute some operations on state.
     * @param state
     */
    @NotNull
    Set<ApprovalStateDataRecord> getVoters(@NotNull GovernanceState state);

    /**
     * Sets list of user that can logically vote in this state.<br>
     * They can be active as principal or membership on the support
     * institution of the people.
     *
     * @param voters list of users having logical access to process to
     *               execute some operations.
     * @param state
     */
    void setVoters(@NotNull Set<ApprovalStateDataRecord> voters, @NotNull GovernanceState state);

    /**
     * Returns list of users having physical readonly access to this
     * state.
     *
     * @return List of users having readonly access to this state.
     * @param state
     */
    @NotNull
    Set<Principal> getPrincipalsWithReadOnlyAccess(@NotNull GovernanceState state);

    /**
     * Sets list of users having physical readonly access to this state.
     *
     * @param readOnlyPrincipals List of users having readonly access to
     *                           this state.
     * @param state
     */
    void setPrincipalsWithReadOnlyAccess(@NotNull Set<Principal> readOnlyPrincipals, @NotNull GovernanceState state);

    /**
     * Returns list of users having physical read-write access to this
     * state.
     *
     * @return List of users having read-write access to this state.
     * @param state
     */
    @NotNull
    Set<Principal> getPrincipalsWithReadWriteAccess(@NotNull GovernanceState state);

    /**
     * Sets list of users having physical read-write access to this state.
     *
     * @param readWritePrincipals List of users having read-write access
     *                            to this state.
     * @param state
     */
    void setPrincipalsWithReadWriteAccess(@NotNull Set<Principal> readWritePrincipals, @NotNull GovernanceState state);

    /**
     * Returns actual state owner.
     *
     * @return ActualState owner.
     * @param state
     */
    @Nullable
    Principal getPrincipalOwner(@NotNull GovernanceState state);

    /**
     * Sets actual state owner.
     *
     * @param owner ActualState owner.
     * @param state
     */
    void setPrincipalOwner(@Nullable Principal owner, @NotNull GovernanceState state);

    /**
     * A null event is allowed.
     */
    void setShare(@Nullable AutomaticActionEvent when, @NotNull GovernanceState state);

    /**
     * Returns null when no share event is set.
     */
    @Nullable
    AutomaticActionEvent getShare(@NotNull GovernanceState state);
}
