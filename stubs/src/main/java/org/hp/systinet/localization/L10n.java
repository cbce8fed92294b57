/*
 * Stand-in for the platform's localization module: a message key with its arguments. The text is
 * the key's pattern in the subclass's bundle, formatted with MessageFormat.
 */
package org.hp.systinet.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class L10n implements Serializable {

    private final String key;
    private Object[] arguments;

    public L10n(String key) {
        this(key, new Object[0]);
    }

    public L10n(String key, Object[] arguments) {
        this.key = key;
        this.arguments = arguments == null ? new Object[0] : arguments;
    }

    /**
     * Appends one argument and returns this message.
     */
    public L10n arg(Object argument) {
        arguments = Arrays.copyOf(arguments, arguments.length + 1);
        arguments[arguments.length - 1] = argument;
        return this;
    }

    protected abstract ResourceBundle getBundle(Locale locale);

    public String getString() {
        return getString(Locale.getDefault());
    }

    public String getString(Locale locale) {
        return new MessageFormat(getBundle(locale).getString(key), locale).format(arguments);
    }

    @Override
    public String toString() {
        return getString();
    }
}
