/*
 * Stand-in for the platform's persistence module: which page of a query result is asked for.
 */
package com.hp.systinet.persistence.dao.selection;

public class Pagination {
}
