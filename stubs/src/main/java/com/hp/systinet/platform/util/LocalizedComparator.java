/*
 * Stand-in for the platform's utilities: a comparator base that hands subclasses a collator for
 * the default locale, so names sort as a reader expects.
 */
package com.hp.systinet.platform.util;

import java.text.Collator;
import java.util.Comparator;

public abstract class LocalizedComparator<T> implements Comparator<T> {

    protected Collator collator = Collator.getInstance();
}
