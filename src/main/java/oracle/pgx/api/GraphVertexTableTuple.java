/*
 * Vertex row with a single key column, the id, stored as Integer, Long or String by the setId
 * overloads. setKeys takes values[0] and reports one key column, so the label or the first
 * property starts at column 1, and getKeys returns the id alone.
 */
package oracle.pgx.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the vertex table.
 */
public class GraphVertexTableTuple extends GraphTableTuple {
    private Serializable id;

    public Object getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    int setKeys(Object[] values, GraphTableScheme scheme) {
        id = (Serializable) values[0];
        return 1;
    }

    @Override
    List<Object> getKeys(GraphTableScheme scheme) {
        List<Object> keys = new ArrayList<>();
        keys.add(id);
        return keys;
    }
}
