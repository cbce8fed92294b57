/*
 * Lifecycle error subtype built from a localized reason, which callers can catch apart from its
 * siblings.
 */
package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;

public class CannotApproveTrackedManualTaskException extends LifecycleException {
  public CannotApproveTrackedManualTaskException(L10n reason) {
    super(reason);
  }
}
