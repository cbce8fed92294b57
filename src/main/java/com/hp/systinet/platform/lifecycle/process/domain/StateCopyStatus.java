package com.hp.systinet.platform.lifecycle.process.domain;

/**
 * StateCopyStatus. Represents status statistic for about lifecycle process flow can be expressed as:
 * <ul>
 * <li>NOCOPY - don't need copy
 * <li>COPY - state larger than the empty previous
 * <li>MERGE - state larger than the non-empty previous
 */
public enum StateCopyStatus {
    NOCOPY,
    COPY,
    MERGE;

    /**
     * The count must grow to need a copy: 0 to 3 gives COPY, 2 to 5 gives MERGE, and 5 to 2 or 3
     * to 3 gives NOCOPY.
     */
    public static StateCopyStatus resolveCopyStatus(int countBefore, int countAfter){
        StateCopyStatus result = NOCOPY;
        if (countBefore == 0 && countAfter > countBefore){
            result = COPY;
        } else if (countBefore > 0 && countAfter > countBefore){
            result = MERGE;
        }
        return result;
    }
}
