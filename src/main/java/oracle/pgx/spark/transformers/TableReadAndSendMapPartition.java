/*
 * Sends a partition of rows that are already graph table tuples to the listening ports, with no
 * conversion. The rows are spread over the connections the base class opened, in turn, and the
 * number of rows sent is returned to it.
 */
package oracle.pgx.spark.transformers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.spark.connection.PgxConnection;

public final class TableReadAndSendMapPartition<RowType extends GraphTableTuple> extends
        TableReadMapPartition<RowType> {

    public TableReadAndSendMapPartition(GraphTableScheme tableScheme) {
        super(tableScheme);
    }

    public TableReadAndSendMapPartition(ArrayList<DataListener> portDescriptors,
                                        GraphTableScheme tableScheme) {
        super(portDescriptors, tableScheme);
    }

    @Override
    protected Iterator<Integer> readTable(Integer index, Iterator<RowType> rows) {
        int numRow = 0;
        List<Integer> retList = new ArrayList<Integer>(1);

        int targetConnection = 0;

        while (rows.hasNext()) {
            GraphTableTuple tuple = rows.next();
            try {
                PgxConnection connection = connections.get(targetConnection);
                connection.writeTuple(tuple);

                // Round-robin over the connections; with two descriptors, rows alternate 0, 1, 0,
                // 1.
                targetConnection++;
                targetConnection %= portDescriptors.size();
            } catch (Exception e) {
                // A failed write fails the task, so no row is counted as sent that was not.
                e.printStackTrace();
                throw new PgxSparkRuntimeException(e.getMessage(), e);
            }
            // The count is raised only after a write succeeds.
            numRow++;
        }
        retList.add(numRow);
        return retList.iterator();
    }
}
