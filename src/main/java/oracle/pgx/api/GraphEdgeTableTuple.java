/*
 * Edge row of a graph table. It holds an optional long key and source and destination ids of type
 * Integer, Long or String, and maps them to and from the leading key columns that the scheme
 * describes. The key column is used only when the scheme's loadKey flag is set; otherwise the key
 * stays at 0.
 */
package oracle.pgx.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the edge table: an optional key, the source and destination vertex ids.
 */
public class GraphEdgeTableTuple extends GraphTableTuple {
    private long key;
    private Serializable srcId;
    private Serializable dstId;

    public long getKey() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public Object getSrcId() {
        return srcId;
    }

    public Object getDstId() {
        return dstId;
    }

    /**
     * Each overload boxes both ids the same way, so getSrcId and getDstId return two Integers, two
     * Longs or two Strings.
     */
    public void setId(int srcId, int dstId) {
        this.srcId = srcId;
        this.dstId = dstId;
    }

    public void setId(long srcId, long dstId) {
        this.srcId = srcId;
        this.dstId = dstId;
    }

    public void setId(String srcId, String dstId) {
        this.srcId = srcId;
        this.dstId = dstId;
    }

    /**
     * With loadKey on, the values [7L, 1L, 2L, ...] set key 7, source 1 and destination 2 and
     * return 3; with it off, [1L, 2L, ...] return 2, so the caller reads the label from the
     * returned column.
     */
    @Override
    int setKeys(Object[] values, GraphTableScheme scheme) {
        int column = 0;
        if (scheme.getLoadKey()) {
            key = ((Number) values[column++]).longValue();
        }
        srcId = (Serializable) values[column++];
        dstId = (Serializable) values[column++];
        return column;
    }

    /**
     * Uses the same column order as setKeys, so the setters in GraphTableTuple.getRow line up with
     * these values.
     */
    @Override
    List<Object> getKeys(GraphTableScheme scheme) {
        List<Object> keys = new ArrayList<>();
        if (scheme.getLoadKey()) {
            keys.add(key);
        }
        keys.add(srcId);
        keys.add(dstId);
        return keys;
    }
}
