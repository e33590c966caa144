/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): a graph server, remote or
 * embedded. Both run in this JVM; the library accepts only sessions of a remote one.
 */
package oracle.pgx.api;

import java.util.UUID;

import oracle.pgx.client.RemoteCoreImpl;

public class ServerInstance {
    private final boolean embedded;
    private final RemoteCoreImpl core = new RemoteCoreImpl();

    private ServerInstance(boolean embedded) {
        this.embedded = embedded;
    }

    public static ServerInstance remote() {
        return new ServerInstance(false);
    }

    public static ServerInstance embedded() {
        return new ServerInstance(true);
    }

    public boolean isEmbeddedInstance() {
        return embedded;
    }

    public PgxSession createSession(String source) {
        return new PgxSession(source + "-" + UUID.randomUUID(), this, core);
    }
}
