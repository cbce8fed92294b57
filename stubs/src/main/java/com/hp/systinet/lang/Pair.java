/*
 * Stand-in for the platform's language helpers: an immutable pair of two values, equal when both
 * values are equal.
 */
package com.hp.systinet.lang;

public class Pair<L, R> {

    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> that = (Pair<?, ?>) o;
        return (left == null ? that.left == null : left.equals(that.left))
                && (right == null ? that.right == null : right.equals(that.right));
    }

    @Override
    public int hashCode() {
        return 31 * (left == null ? 0 : left.hashCode()) + (right == null ? 0 : right.hashCode());
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
