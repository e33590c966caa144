/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): an immutable pair.
 */
package oracle.pgx.common;

public class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
