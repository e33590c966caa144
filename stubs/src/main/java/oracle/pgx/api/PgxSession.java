/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): a session on a graph server.
 */
package oracle.pgx.api;

import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

public class PgxSession {
    private final String id;
    private final ServerInstance serverInstance;
    private final RemoteCoreImpl core;

    PgxSession(String id, ServerInstance serverInstance, RemoteCoreImpl core) {
        this.id = id;
        this.serverInstance = serverInstance;
        this.core = core;
    }

    public String getId() {
        return id;
    }

    public RemoteCoreImpl getCore() {
        return core;
    }

    public ServerInstance getServerInstance() {
        return serverInstance;
    }

    /**
     * Completes once every Spark task that the listeners of this config wait for has sent its
     * table.
     */
    public PgxFuture<PgxGraph> readGraphWithPropertiesAsync(TwoTablesSparkGraphConfig config, String graphName) {
        return core.readGraphWithProperties(id, config, graphName);
    }
}
