/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): where two-table graph data
 * lives.
 */
package oracle.pgx.config;

public enum TwoTablesDatastore {
    SPARK
}
