/*
 * Localized lifecycle message that keeps a key and its arguments and resolves them against this
 * package's lifecyclemessages resource bundle for the requested locale.
 */
package com.hp.systinet.platform.lifecycle.l10n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

public final class L10nLifecycle extends L10n {
  private static final long serialVersionUID = 2908741826830973127L;

  /**
   * The bundle base name is derived from this class's package, so the message properties files
   * must sit in the same package.
   */
  private static final String BUNDLE_NAME = L10nLifecycle.class.getPackage()
      .getName() + ".lifecyclemessages"; //$NON-NLS-1$

  public L10nLifecycle(String key) {
    super(key);
  }

  public L10nLifecycle(String key, Object[] arguments) {
    super(key, arguments);
  }

  public static L10nLifecycle getMessage(String key, Object... arguments) {
    return new L10nLifecycle(key, arguments);
  }

  protected ResourceBundle getBundle(Locale locale) {
    return ResourceBundle.getBundle(BUNDLE_NAME, locale);
  }

}
