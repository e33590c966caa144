/*
 * Base for Spark tasks that receive a table from listening ports. For each descriptor, call checks
 * that it has not expired, connects, and reads the table scheme. It then lets the subclass read
 * the rows and closes the connections whether it succeeds or fails.
 */
package oracle.pgx.spark.transformers;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.spark.connection.PgxConnection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function2;

abstract class TableWriteMapPartition<RowType extends GraphTableTuple>
        implements Function2<Integer, Iterator<Integer>, Iterator<RowType>> {
    private final static Logger LOG = LogManager.getLogger(TableWriteMapPartition.class);

    protected GraphTableScheme tableScheme;
    protected ArrayList<DataListener> portDescriptors;
    protected ArrayList<PgxConnection> connections;

    public TableWriteMapPartition(ArrayList<DataListener> portDescriptors) {
        this.portDescriptors = portDescriptors;
        this.connections = new ArrayList<>();
    }

    @Override
    public Iterator<RowType> call(Integer index, Iterator<Integer> rows) {
        try {
            LOG.info("Started Spark task: " + index + ", descriptor" + portDescriptors);
            for (DataListener portDescriptor : portDescriptors) {
                LOG.info("Try to connect to: " + portDescriptor);
                // An expired descriptor stops the whole task before any further connection is
                // made.
                if (portDescriptor.isExpired()) {
                    throw new SocketTimeoutException(
                            "Cannot make a connection: socket has been expired: "
                                    + portDescriptor.getOpenTimeMs() + "," + portDescriptor.getTimeoutMs());
                }
                PgxConnection connection = new PgxConnection(portDescriptor);
                connection.connect();
                connections.add(connection);
                // Each connection's scheme overwrites the field, so after the loop it holds the
                // scheme read last.
                tableScheme = connection.readScheme();
            }
            LOG.info("Start writing");
            // The connections are closed in the finally block right after this returns, so
            // writeTable must read every row before it returns.
            Iterator<RowType> ret = writeTable(index, rows);
            LOG.info("Done writing");
            return ret;
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
            // The message carries the exception class and its message.
            throw new PgxSparkRuntimeException(e.getClass() + ": " + e.getMessage());
        } finally {
            // Connections that writeTable already removed from the list are not closed here.
            quietlyClose(this.connections);
        }
    }

    /**
     * Reads the table from connections and returns the received rows.
     */
    protected abstract Iterator<RowType> writeTable(Integer index, Iterator<Integer> rows);

    private static void quietlyClose(Iterable<PgxConnection> connections) {
        if (connections == null) {
            return;
        }
        for (PgxConnection connection : connections) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                String errorMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
                LOG.error(errorMsg, e);
            }
        }
    }
}
