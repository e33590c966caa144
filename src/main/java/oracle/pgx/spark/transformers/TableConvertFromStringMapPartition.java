/*
 * Turns a partition of comma-separated text lines into graph table tuples, one tuple per line. The
 * scheme passed to the constructor fixes the table type, which picks the tuple class, and is also
 * handed to each tuple so it can parse its own columns.
 */
package oracle.pgx.spark.transformers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphVertexTableTuple;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function2;

public class TableConvertFromStringMapPartition<TupleType extends GraphTableTuple> implements
        Function2<Integer, Iterator<String>, Iterator<TupleType>> {
    private static final Logger LOG = LogManager.getLogger(TableConvertFromStringMapPartition.class);

    private final GraphTableScheme scheme;
    private final GraphTableScheme.Type type;

    public TableConvertFromStringMapPartition(GraphTableScheme scheme) {
        this.scheme = scheme;
        this.type = scheme.getTableType();
    }

    @Override
    public Iterator<TupleType> call(Integer index, Iterator<String> rows) {
        List<GraphTableTuple> tuples = new ArrayList<GraphTableTuple>();
        while (rows.hasNext()) {
            GraphTableTuple tuple;
            // Any table type other than a vertex table produces an edge tuple.
            if (type == GraphTableScheme.Type.VERTEX_TABLE) {
                tuple = new GraphVertexTableTuple();
            } else {
                tuple = new GraphEdgeTableTuple();
            }
            // String.split drops trailing empty fields, so "1,a," yields two columns, not three.
            String[] columns = rows.next().split(",");
            tuple.set(columns, scheme);
            tuples.add(tuple);
        }

        // The list holds tuples of the scheme's kind, so the caller must choose a TupleType that
        // matches the scheme's table type.
        return (Iterator<TupleType>) tuples.iterator();
    }
}
