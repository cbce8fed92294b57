package com.hp.systinet.platform.lifecycle.userevent;

import com.hp.systinet.annotation.Nullable;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;

import java.util.HashMap;
import java.util.Map;

import org.hp.systinet.localization.L10n;

/**
 * Lifecycle user event types
 */
public enum LifecycleUserEventType {

    /**
     * Approval request for root artifact was created.
     */
    APPROVAL_REQUEST_CREATED(0, new L10nLifecycle("eventType.lifecycle.approvalRequestCreated")),
    /**
     * Approval request for root artifact was cancelled by the creator.
     */
    APPROVAL_REQUEST_CANCELLED(1, new L10nLifecycle("eventType.lifecycle.approvalRequestCancelled")),
    /**
     * Approval request for root artifact was processed by approver and waiting for further approval by administrator.
     */
    APPROVAL_REQUEST_PROCESSED(2, new L10nLifecycle("eventType.lifecycle.approvalRequestProcessed")),
    /**
     * Approval request for root artifact was approved. This is final state.
     */
    APPROVAL_REQUEST_APPROVED(3, new L10nLifecycle("eventType.lifecycle.approvalRequestApproved")),
    /**
     * Approval request for root artifact was denied. This is final state.
     */
    APPROVAL_REQUEST_DENIED(4, new L10nLifecycle("eventType.lifecycle.approvalRequestDenied")),
    /**
     * Approval request for root artifact was not approved because of governance policy validation problem.
     */
    APPROVAL_REQUEST_VALIDATION_FAILED(5, new L10nLifecycle("eventType.lifecycle.approvalRequestValidationFailed"));

    /**
     * Numeric identity used by valueOfCode. Codes must be unique: with a duplicate, the map below
     * keeps only the later constant. The current values run 0 to 5.
     */
    private final int code;

    private final L10n label;

    LifecycleUserEventType(int code, L10n label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Resolved through L10n on every call, so the text follows the locale in effect at call time.
     */
    public String getLabel() {
        return label.getString();
    }

    // utilities
    private static final Map<Integer, LifecycleUserEventType> codeToEnum = new HashMap<Integer, LifecycleUserEventType>();

    static { // Initialize map from code to enum item
        // Enum constants are built before static initializers run, so values() already holds every
        // constant here. The map field is declared above this block, so it exists when filled.
        for (LifecycleUserEventType enumValue : LifecycleUserEventType.values())
            codeToEnum.put(enumValue.code, enumValue);
    }

    /**
     * Returns the enum item associated with given <tt>code</tt>.
     *
     * @param code code to lookup
     * @return found enum item or <tt>null</tt> if not found
     */
    @Nullable
    public static LifecycleUserEventType valueOfCode(int code) {
        // The int is boxed for the lookup. A code with no constant returns null, not an exception.
        return codeToEnum.get(code);
    }
}
