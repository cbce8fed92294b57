/*
 * Stand-in for the platform's persistence module: one page of a query result and the number of
 * rows that matched in all.
 */
package com.hp.systinet.persistence.dao.selection;

import java.util.List;

public class PaginatedResult<T> {

    private final List<T> result;
    private final int totalCount;

    public PaginatedResult(List<T> result, int totalCount) {
        this.result = result;
        this.totalCount = totalCount;
    }

    public List<T> getResult() {
        return result;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
