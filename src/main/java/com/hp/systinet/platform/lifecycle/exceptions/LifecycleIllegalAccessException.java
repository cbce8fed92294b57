/*
 * Lifecycle error subtype built only from a localized reason, with no cause.
 */
package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;

public class LifecycleIllegalAccessException extends LifecycleException {

	public LifecycleIllegalAccessException(L10n reason) {
		super(reason);
	}
}
