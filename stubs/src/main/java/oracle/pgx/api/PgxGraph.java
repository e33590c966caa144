/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): a graph held by the server.
 */
package oracle.pgx.api;

public class PgxGraph {
    private final String name;
    private final long numVertices;
    private final long numEdges;

    public PgxGraph(String name, long numVertices, long numEdges) {
        this.name = name;
        this.numVertices = numVertices;
        this.numEdges = numEdges;
    }

    public String getName() {
        return name;
    }

    public long getNumVertices() {
        return numVertices;
    }

    public long getNumEdges() {
        return numEdges;
    }
}
