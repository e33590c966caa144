/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): where a Spark task connects
 * to send or receive table data, and until when the listener waits for it.
 */
package oracle.pgx.api;

import java.io.Serializable;

public class DataListener implements Serializable {
    private final String host;
    private final int port;
    private final long openTimeMs;
    private final long timeoutMs;

    public DataListener(String host, int port, long timeoutMs) {
        this.host = host;
        this.port = port;
        this.openTimeMs = System.currentTimeMillis();
        this.timeoutMs = timeoutMs;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public long getOpenTimeMs() {
        return openTimeMs;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > openTimeMs + timeoutMs;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
