/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): the types of vertex ids.
 */
package oracle.pgx.common.types;

public enum IdType {
    INTEGER, LONG, STRING
}
