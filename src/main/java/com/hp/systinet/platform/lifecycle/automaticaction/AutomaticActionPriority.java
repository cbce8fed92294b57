/*
 * Holds an integer priority limited to 1..1000, ordered by its raw value, with equals and hashCode
 * consistent with that order; DEFAULT_PRIORITY uses 500.
 */
package com.hp.systinet.platform.lifecycle.automaticaction;

public class AutomaticActionPriority implements Comparable<AutomaticActionPriority> {

    private final int priority;

    private static final int DEFAULT_PRIORITY_VALUE = 500;

    public static final AutomaticActionPriority DEFAULT_PRIORITY = new AutomaticActionPriority(DEFAULT_PRIORITY_VALUE);

    /**
     * @param priority value representing priority - lowest is 1, highest is 1000
     */
    public AutomaticActionPriority(int priority) {
        // Values such as 0 or 1001 fail with an exception that carries no message.
        if (priority < 1 || priority > 1000) {
            throw new IllegalArgumentException();
        }
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public int compareTo(AutomaticActionPriority o) {
        // Subtraction cannot overflow because both values lie in 1..1000; 200 against 500 gives
        // -300, so the lower priority sorts first.
        return this.priority - o.getPriority();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutomaticActionPriority that = (AutomaticActionPriority) o;

        if (priority != that.priority) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return priority;
    }
}
