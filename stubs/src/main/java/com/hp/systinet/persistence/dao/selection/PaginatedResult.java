/*
 * Stand-in for the platform's persistence module: one page of a query result.
 */
package com.hp.systinet.persistence.dao.selection;

public class PaginatedResult<T> {
}
