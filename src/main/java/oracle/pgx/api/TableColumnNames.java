/*
 * Fixed column names that GraphTableScheme uses to lay out and recognize table columns. The vertex
 * key and the edge key share one name, and so do the two label columns.
 */
package oracle.pgx.api;

/**
 * Default column names of the vertex and edge tables.
 */
public final class TableColumnNames {

    private TableColumnNames() {
    }

    public static String getDefaultVertexKeyColName() {
        return "id";
    }

    public static String getDefaultVertexLabelColName() {
        return "label";
    }

    public static String getDefaultEdgeKeyColName() {
        return "id";
    }

    public static String getDefaultFromVertexKeyColName() {
        return "from";
    }

    public static String getDefaultToVertexKeyColName() {
        return "to";
    }

    public static String getDefaultEdgeLabelColName() {
        return "label";
    }
}
