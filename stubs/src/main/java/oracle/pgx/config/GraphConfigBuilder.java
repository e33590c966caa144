/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): the entry to graph config
 * builders.
 */
package oracle.pgx.config;

public final class GraphConfigBuilder {
    private GraphConfigBuilder() {
    }

    public static TwoTablesSparkGraphConfigBuilder forTwoTablesSpark() {
        return new TwoTablesSparkGraphConfigBuilder();
    }
}
