/*
 * Stand-in for the platform's persistence module: a filter on one string property.
 */
package com.hp.systinet.persistence.dao.selection;

public class StringPropertyFilter {
}
