/*
 * Stand-in for the platform's localization module: an unchecked exception whose message is the
 * text of its localized reason.
 */
package org.hp.systinet.localization;

public class LocalizedRuntimeException extends RuntimeException {

    public LocalizedRuntimeException(L10n reason) {
        super(reason.getString());
    }

    public LocalizedRuntimeException(L10n reason, Throwable cause) {
        super(reason.getString(), cause);
    }
}
