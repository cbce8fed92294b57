/*
 * Lifecycle exception for failures while running an automatic action, built from a localized
 * reason, a plain reason string, or a localized reason plus a cause.
 */
package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;

import org.hp.systinet.localization.L10n;

/**
 * Exception thrown when automatic action time run exception is detected.
 *
 */
public class AutomaticActionRuntimeException extends LifecycleException {

    public AutomaticActionRuntimeException(L10n reason) {
        super(reason);
    }

    public AutomaticActionRuntimeException(String reason) {
        // A plain string becomes the argument of the automatic_action_failure_reason message.
        super(new L10nLifecycle("automatic_action_failure_reason").arg(reason));
    }

    public AutomaticActionRuntimeException(L10n reason, Throwable e) {
        super(reason, e);
    }
}
