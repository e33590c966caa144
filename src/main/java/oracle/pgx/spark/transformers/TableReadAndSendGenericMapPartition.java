/*
 * Sends a partition of bean rows to the listening ports. Getters are looked up once from the bean
 * class and the scheme. Each row is then turned into a tuple and written to the next connection in
 * turn. The connections were opened by the base class before this method runs, and the count of
 * rows sent is returned to it.
 */
package oracle.pgx.spark.transformers;

import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.spark.connection.PgxConnection;

public class TableReadAndSendGenericMapPartition<RowType> extends TableReadMapPartition<RowType> {
    private Class<RowType> beanClass;

    public TableReadAndSendGenericMapPartition(GraphTableScheme tableScheme, Class<RowType> beanClass) {
        super(tableScheme);
        this.beanClass = beanClass;
    }

    public TableReadAndSendGenericMapPartition(ArrayList<DataListener> portDescriptors,
                                               GraphTableScheme tableScheme, Class<RowType> beanClass) {
        super(portDescriptors, tableScheme);
        this.beanClass = beanClass;
    }

    @Override
    protected Iterator<Integer> readTable(Integer index, Iterator<RowType> rows) {
        int numRow = 0;
        List<Integer> retList = new ArrayList<Integer>(1);
        try {
            // Lookup errors for the getters stop the task before any row is read.
            Method[] getMethods = GraphTableScheme.extractGetFunctions(beanClass, tableScheme);
            int targetConnection = 0;
            while (rows.hasNext()) {
                final RowType row = rows.next();
                try {
                    GraphTableTuple tuple = GraphTableTuple.getTuple(row, getMethods, tableScheme);
                    // The connections list follows the order of portDescriptors, as the base class
                    // built it.
                    PgxConnection connection = connections.get(targetConnection);
                    connection.writeTuple(tuple);

                    targetConnection++;
                    // Round-robin: with three descriptors, rows go to connections 0, 1, 2, 0, and
                    // so on.
                    targetConnection %= portDescriptors.size();
                    numRow++;
                } catch (Exception e) {
                    // The first row that fails to convert or to be written fails the task.
                    LOG.error(e.getMessage(), e);
                    throw new PgxSparkRuntimeException(e.getMessage(), e);
                }
            }
        } catch (NoSuchMethodException | IllegalClassFormatException e) {
            LOG.error(e.getMessage(), e);
            throw new PgxSparkRuntimeException(e.getMessage(), e);
        }
        // Only rows that were written are counted, and the count is the single value the base
        // class expects.
        retList.add(numRow);
        return retList.iterator();
    }
}
