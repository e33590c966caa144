/*
 * Receives a table from a set of listening ports and collects the tuples into one partition. The
 * input Integer rows are not read; the tuples come from the connections the base class opened. It
 * reads from them in turn until each one reports end of stream.
 */
package oracle.pgx.spark.transformers;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class TableReceiveAndWriteMapPartition<RowType extends GraphTableTuple> extends
        TableWriteMapPartition<RowType> {
    private final static Logger LOG = LogManager.getLogger(TableWriteMapPartition.class);

    /**
     * The cursor is a field, so it carries over between calls on the same instance.
     */
    private int curReadCursor = 0;

    public TableReceiveAndWriteMapPartition(ArrayList<DataListener> portDescriptors) {
        super(portDescriptors);
    }

    @Override
    protected Iterator<RowType> writeTable(Integer index, Iterator<Integer> rows) {
        List<RowType> retList = new ArrayList<>();
        // Read round-robin from all connections until each one reaches end of stream
        while (connections.size() > 0) {
            try {
                @SuppressWarnings("unchecked")
                RowType tuple = (RowType) connections.get(curReadCursor).readTuple();
                retList.add(tuple);
                // Moves on to the next connection after each tuple.
                curReadCursor = (curReadCursor + 1) % connections.size();
            } catch (EOFException eof) {
                // Removes the connection that has finished; removal shifts the later connections
                // down, so the cursor then points at the one after it. For example, with three
                // connections and the cursor at 2, the size drops to 2 and the cursor wraps to 0.
                connections.remove(curReadCursor).quietlyClose();
                if (connections.size() != 0) {
                    curReadCursor %= connections.size();
                }
                else {
                    break;
                }
            } catch (SocketTimeoutException te) {
                // A timeout only moves on to the next connection; the one that timed out is tried
                // again on a later round.
                curReadCursor = (curReadCursor + 1) % connections.size();
            } catch (IOException e) {
                // Any other error fails the task, so no partial table passes for a whole one.
                LOG.error(e.getMessage(), e);
                throw new PgxSparkRuntimeException(e.getMessage(), e);
            } catch (Throwable t) {
                LOG.error(t.getMessage(), t);
                throw new PgxSparkRuntimeException(t.getMessage(), t);
            }
        }
        return retList.iterator();
    }
}
