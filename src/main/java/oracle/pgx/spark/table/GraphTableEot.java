package oracle.pgx.spark.table;

import java.io.Serializable;

/**
 * End-of-table mark. The receiver sends it back with the same id to confirm the table.
 */
public class GraphTableEot implements Serializable {
    public final int id;

    public GraphTableEot(int id) {
        this.id = id;
    }
}
