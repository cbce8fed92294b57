/*
 * Stand-in for the platform's persistence module: the sort order of a query.
 */
package com.hp.systinet.persistence.dao.selection;

public class Order {
}
