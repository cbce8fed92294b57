/*
 * Common base for the lifecycle exception subtypes; each one carries a localized reason.
 */
package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;
import org.hp.systinet.localization.LocalizedRuntimeException;

public class LifecycleException extends LocalizedRuntimeException {

	public LifecycleException(L10n reason) {
		super(reason);
	}

	/**
	 * Keeps the underlying failure attached as the cause.
	 */
	public LifecycleException(L10n reason, Throwable cause) {
		super(reason, cause);
	}

}
