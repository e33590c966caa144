/*
 * Base for Spark tasks that push one partition of rows to a set of listening ports. For each
 * descriptor, call opens a connection and sends the table scheme. It then lets the subclass write
 * the rows and checks an end-of-table handshake on every connection. The connections are closed
 * whether the task succeeds or fails. The task's result is the number of rows sent.
 */
package oracle.pgx.spark.transformers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.spark.connection.PgxConnection;
import oracle.pgx.spark.table.GraphTableEot;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function2;

public abstract class TableReadMapPartition<RowType> implements
        Function2<Integer, Iterator<RowType>, Iterator<Integer>> {
    protected final static Logger LOG = LogManager.getLogger(TableReadMapPartition.class);
    /**
     * Source of the random ids for the end-of-table handshake.
     */
    private final static Random RANDOM = new Random();

    protected GraphTableScheme tableScheme;
    protected ArrayList<DataListener> portDescriptors;
    protected ArrayList<PgxConnection> connections;

    public TableReadMapPartition(GraphTableScheme tableScheme) {
        // Leaves the descriptors null, so setDescriptors must be called before call.
        this(null, tableScheme);
    }

    public TableReadMapPartition(ArrayList<DataListener> portDescriptors,
            GraphTableScheme tableScheme) {
        this.tableScheme = tableScheme;
        this.portDescriptors = portDescriptors;
        this.connections = new ArrayList<>();
    }

    public void setDescriptors(ArrayList<DataListener> portDescriptors) {
        this.portDescriptors = portDescriptors;
    }

    @Override
    public Iterator<Integer> call(Integer index, Iterator<RowType> rows) {
        try {
            LOG.info("Started Spark task: " + index + ", descriptor" + portDescriptors);
            // Each connection is added to the list before the scheme is written, so it is still
            // closed in the finally block if that write fails.
            for (DataListener portDescriptor : portDescriptors) {
                LOG.info("Try to connect to: " + portDescriptor);
                PgxConnection connection = new PgxConnection(portDescriptor);
                connection.connect();
                connections.add(connection);
                connection.writeScheme(tableScheme);
                connection.flush();
                LOG.info("Table scheme: " + tableScheme);
            }
            LOG.info("all connections have made: " + connections.size());

            // The count is read once and handed on, so logging it does not use up the result.
            Integer numRows = readTable(index, rows).next();
            LOG.info("data send done: " + connections.size() + ", " + numRows);
            for (PgxConnection connection : connections) {
                // A random id goes to the peer, which must echo it back, so a mismatch shows that
                // the table did not end as sent.
                GraphTableEot eot = new GraphTableEot(RANDOM.nextInt());
                connection.writeEot(eot);
                connection.flush();
                GraphTableEot retEOT = connection.readEot();
                if (eot.id != retEOT.id) {
                    throw new PgxSparkRuntimeException("End-of-table error");
                }
            }
            LOG.info("closing connections: " + connections.size());
            return Collections.singletonList(numRows).iterator();
        } catch (Exception e) {
            // The message includes the exception class, and the cause is kept.
            throw new PgxSparkRuntimeException(e.getClass() + ": " + e.getMessage(), e);
        } finally {
            quietlyClose(this.connections);
        }
    }

    protected GraphTableScheme getTableScheme() {
        assert null != tableScheme;
        return tableScheme;
    }

    /**
     * Must write the rows through connections and return an iterator with exactly one value, the
     * row count.
     */
    protected abstract Iterator<Integer> readTable(Integer index, Iterator<RowType> rows);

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
