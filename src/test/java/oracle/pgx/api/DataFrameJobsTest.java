/*
 * Checks that Spark DataFrames of vertices and edges load into a named graph on the graph-server
 * session and come back as DataFrames. It does so through both the PgxSparkContext of this package
 * and the one in spark1. Input frames are built from the fixed rows below over two partitions, and
 * results are compared as sorted strings because partition order is not fixed. Further tests cover
 * how buildConfig turns column names and types into a graph config, and which missing inputs and
 * Spark types are refused. The Spark context and session are shared by every test, so each test
 * loads its graph under its own name.
 */
package oracle.pgx.api;

import static oracle.pgx.api.SparkTestSupport.SC;
import static oracle.pgx.api.SparkTestSupport.SESSION;
import static oracle.pgx.api.SparkTestSupport.SQL;
import static oracle.pgx.api.SparkTestSupport.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfigBuilder;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.spark.transformers.TypeConvertHelper;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.Test;

public class DataFrameJobsTest {
    private static final StructType VERTEX_SCHEMA = new StructType().add("id", "long").add("label", "string")
            .add("name", "string").add("born", "date");
    private static final StructType EDGE_SCHEMA = new StructType().add("srcid", "long").add("dstid", "long")
            .add("label", "string").add("weight", "double");
    /**
     * Bob's born date is null, so the round trip and the projection test below also carry a
     * missing property value, and it comes back as null in both.
     */
    private static final List<Row> VERTICES = Arrays.asList(
            RowFactory.create(1L, "person", "Alice", Date.valueOf("1990-05-01")),
            RowFactory.create(2L, "person", "Bob", null),
            RowFactory.create(3L, "robot", "R2", Date.valueOf("1977-05-25")));
    /**
     * The three edges form the cycle 1 to 2 to 3 to 1, so every vertex has one outgoing and one
     * incoming edge.
     */
    private static final List<Row> EDGES = Arrays.asList(
            RowFactory.create(1L, 2L, "knows", 0.5), RowFactory.create(2L, 3L, "owns", 1.5),
            RowFactory.create(3L, 1L, "knows", 2.5));

    /**
     * Two partitions make the rows arrive from more than one Spark task, which is why results are
     * compared through sorted.
     */
    private static DataFrame frame(List<Row> rows, StructType schema) {
        return SQL.createDataFrame(SC.parallelize(rows, 2), schema);
    }

    @Test
    public void framesRoundTripThroughTheDeprecatedContext() throws Exception {
        PgxSparkContext context = new PgxSparkContext(SC, SESSION);
        PgxGraph graph = context.read(frame(VERTICES, VERTEX_SCHEMA), frame(EDGES, EDGE_SCHEMA), "frames");
        assertEquals("frames", graph.getName());
        assertEquals(3, graph.getNumVertices());
        assertEquals(3, graph.getNumEdges());

        // The same schemas that built the input are handed back as the shape of the output: first
        // is the vertex frame, second the edge frame.
        Pair<DataFrame, DataFrame> frames = context.writeToDataframes(VERTEX_SCHEMA, EDGE_SCHEMA, "frames");
        assertEquals(sorted(VERTICES), sorted(frames.getFirst().collectAsList()));
        assertEquals(sorted(EDGES), sorted(frames.getSecond().collectAsList()));
        // EDGE_SCHEMA names the end columns srcid and dstid, but the edge frame that comes back
        // calls them from and to, while its row values still match EDGES.
        assertEquals(Arrays.asList("from", "to", "label", "weight"), Arrays.asList(frames.getSecond().columns()));
    }

    @Test
    public void framesRoundTripThroughTheSpark1Context() throws Exception {
        // This spark1 context is built from the SQLContext, and the scheme test builds one from
        // the JavaSparkContext, so both constructors are used.
        oracle.pgx.api.spark1.PgxSparkContext context = new oracle.pgx.api.spark1.PgxSparkContext(SQL, SESSION);
        // get() waits for the load to finish before the write below asks for the graph by name.
        context.readAsync(frame(VERTICES, VERTEX_SCHEMA), frame(EDGES, EDGE_SCHEMA), "frames1").get();

        Pair<DataFrame, DataFrame> frames = context.writeToDataframesAsync(VERTEX_SCHEMA, EDGE_SCHEMA, "frames1").get();
        assertEquals(sorted(VERTICES), sorted(frames.getFirst().collectAsList()));
        assertEquals(sorted(EDGES), sorted(frames.getSecond().collectAsList()));

        // With a null vertex frame the graph holds no vertices at all, even though its three edges
        // refer to ids 1 to 3.
        PgxGraph edgesOnly = context.read(null, frame(EDGES, EDGE_SCHEMA), "edgesOnly");
        assertEquals(0, edgesOnly.getNumVertices());
        assertEquals(3, edgesOnly.getNumEdges());
    }

    @Test
    public void tableSchemesSelectWhatIsWrittenBack() throws Exception {
        oracle.pgx.api.spark1.PgxSparkContext context = new oracle.pgx.api.spark1.PgxSparkContext(SC, SESSION);
        context.read(frame(VERTICES, VERTEX_SCHEMA), frame(EDGES, EDGE_SCHEMA), "schemes");
        // Asks for the vertex properties born and missing only, and for edge labels but no edge
        // properties; vertex labels are not requested, and the loaded graph has no property named
        // missing.
        TwoTablesSparkGraphConfig config = GraphConfigBuilder.forTwoTablesSpark().setVertexIdType(IdType.LONG)
                .addVertexProperty("born", PropertyType.DATE).addVertexProperty("missing", PropertyType.INTEGER)
                .setLoadEdgeLabel(true).build();

        Pair<DataFrame, DataFrame> frames = context.writeToDataframesAsync(
                new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, config),
                new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, config), "schemes").get();
        // Each vertex row is id, born, then null for missing, with label and name dropped, so
        // Alice gives [1,1990-05-01,null]. Edge rows are source, destination and label, with no
        // weight because the config lists no edge property.
        assertEquals(Arrays.asList("[1,1990-05-01,null]", "[2,null,null]", "[3,1977-05-25,null]"),
                sorted(frames.getFirst().collectAsList()));
        assertEquals(Arrays.asList("[1,2,knows]", "[2,3,owns]", "[3,1,knows]"), sorted(frames.getSecond().collectAsList()));
    }

    @Test
    public void columnRolesOfTheSchemasMakeTheConfig() {
        PgxSparkContext context = new PgxSparkContext(SC, SESSION);
        // Per the assertions below, the vertex id column is found despite the padding and case of
        // " ID ", and Label is taken as the label column. In the edge schema, id becomes the edge
        // key and SrcId and to become the two ends. The columns left over become properties with
        // their Spark types.
        TwoTablesSparkGraphConfig config = context.buildConfig(
                new StructType().add(" ID ", "int").add("Label", "string").add("age", "int"),
                new StructType().add("id", "long").add("SrcId", "int").add("to", "int").add("weight", "float")).build();
        // The id type follows the int of the vertex id column, and the edge schema, which has no
        // label column, leaves edge label loading off.
        assertEquals(IdType.INTEGER, config.getVertexIdType());
        assertTrue(config.isVertexLabelsLoadingEnabled());
        assertTrue(config.isLoadEdgeKeys());
        assertFalse(config.isEdgeLabelLoadingEnabled());
        assertEquals(Arrays.asList("age:int"), properties(config.getVertexProps()));
        assertEquals(Arrays.asList("weight:float"), properties(config.getEdgeProps()));

        // Refused with PgxSparkRuntimeException; here the vertex id is long while both edge ends
        // are int.
        assertThrows(PgxSparkRuntimeException.class, () -> context.buildConfig(
                new StructType().add("id", "long"), new StructType().add("srcid", "int").add("dstid", "int")));
    }

    /**
     * Renders each property as name:type, with the type as PropertyType prints it (for example
     * age:int), so property lists compare as plain strings.
     */
    private static List<String> properties(List<GraphPropertyConfig> properties) {
        return properties.stream().map(p -> p.getName() + ":" + p.getType()).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void missingFramesAndSchemasAreRefused() {
        oracle.pgx.api.spark1.PgxSparkContext context = new oracle.pgx.api.spark1.PgxSparkContext(SC, SESSION);
        // Two null frames are refused with IllegalArgumentException, while two null schemas on
        // write give PgxSparkRuntimeException instead.
        assertThrows(IllegalArgumentException.class, () -> context.read(null, null, "none"));
        assertThrows(PgxSparkRuntimeException.class, () -> context.writeToDataframes(null, null, "none"));
    }

    @Test
    public void unsupportedSparkTypesAreRefused() {
        // Double is not accepted as a vertex id type, and timestamp is not accepted as a property
        // type, though date is.
        assertThrows(PgxSparkRuntimeException.class, () -> TypeConvertHelper.sparkDataTypeToPgxIdType(DataTypes.DoubleType));
        assertThrows(PgxSparkRuntimeException.class,
                () -> TypeConvertHelper.sparkDataTypeToPgxPropertyType(DataTypes.TimestampType));
    }
}
