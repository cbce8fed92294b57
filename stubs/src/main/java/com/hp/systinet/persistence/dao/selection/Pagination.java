/*
 * Stand-in for the platform's persistence module: which page of a query result is asked for, as
 * the index of its first row and the most rows it may hold.
 */
package com.hp.systinet.persistence.dao.selection;

public class Pagination {

    private final int firstResult;
    private final int maxResults;

    public Pagination(int firstResult, int maxResults) {
        this.firstResult = firstResult;
        this.maxResults = maxResults;
    }

    public int getFirstResult() {
        return firstResult;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
