/*
 * Checks the tuple path of the spark1 context: text lines are parsed into vertex and edge tuples
 * by a GraphTableScheme, loaded into a named graph, and read back as RDDs of tuples. CONFIG fixes
 * the column layout in both directions. The schemes built from it are used both to parse the input
 * and to describe it to read. Other tests check that a failed transfer shows up as an
 * ExecutionException, and how single text rows are typed column by column.
 */
package oracle.pgx.api;

import static oracle.pgx.api.SparkTestSupport.SC;
import static oracle.pgx.api.SparkTestSupport.SESSION;
import static oracle.pgx.api.SparkTestSupport.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.spark1.PgxSparkContext;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfigBuilder;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.spark.transformers.TableConvertFromStringMapPartition;

import org.apache.spark.api.java.JavaRDD;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TupleJobsTest {
    /**
     * Vertex rows are id, label, name and born. The edge id mapping adds a leading key column, so
     * edge rows read key, source, destination, label and weight, as in 10,1,2,knows,0.5.
     */
    private static final TwoTablesSparkGraphConfig CONFIG = GraphConfigBuilder.forTwoTablesSpark()
            .setVertexIdType(IdType.LONG).setLoadVertexLabels(true).addVertexProperty("name", PropertyType.STRING)
            .addVertexProperty("born", PropertyType.DATE).setLoadEdgeLabel(true).setCreateEdgeIdMapping(true)
            .addEdgeProperty("weight", PropertyType.DOUBLE).build();
    private static final GraphTableScheme VERTEX_SCHEME =
            new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, CONFIG);
    private static final GraphTableScheme EDGE_SCHEME = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, CONFIG);

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the text files of one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PgxSparkContext context = new PgxSparkContext(SC, SESSION);

    /**
     * Writes the rows as lines of a new file and reads the file back in two partitions, each
     * converted into tuples of the given scheme with partitioning preserved. T is inferred from
     * how the caller uses the result.
     */
    private <T extends GraphTableTuple> JavaRDD<T> tuples(GraphTableScheme scheme, String... rows) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), Arrays.asList(rows));
        return SC.textFile(file.getPath(), 2).mapPartitionsWithIndex(new TableConvertFromStringMapPartition<T>(scheme),
                true);
    }

    @Test
    public void textRowsLoadAGraphThatTupleRddsGiveBack() throws Exception {
        PgxGraph graph = context.read(VERTEX_SCHEME,
                tuples(VERTEX_SCHEME, "1,person,Alice,1990-05-01", "2,person,Bob,,", "3,robot,R2,1977-05-25"),
                EDGE_SCHEME, tuples(EDGE_SCHEME, "10,1,2,knows,0.5", "11,2,3,owns,1.5"), "text");
        assertEquals(3, graph.getNumVertices());
        assertEquals(2, graph.getNumEdges());

        // Written back with the same CONFIG, so every loaded column is asked for again.
        Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>> rdds = context.writeToJavaRdds(CONFIG, "text");
        // Properties print in config order, name then born.
        assertEquals(Arrays.asList("1,person,[Alice, 1990-05-01]", "2,person,[Bob, null]", "3,robot,[R2, 1977-05-25]"),
                sorted(rdds.getFirst().map(v -> v.getId() + "," + v.getLabel() + "," + v.getProperties()).collect()));
        assertEquals(Arrays.asList("10,1,2,knows,[0.5]", "11,2,3,owns,[1.5]"), sorted(rdds.getSecond().map(
                e -> e.getKey() + "," + e.getSrcId() + "," + e.getDstId() + "," + e.getLabel() + "," + e.getProperties())
                .collect()));
    }

    @Test
    public void failedTransfersFailTheFuture() {
        // The id "one" is not a long, so the load fails and readAsync's future completes
        // exceptionally; the 60-second bound makes a transfer that never ends fail the test with a
        // timeout instead of hanging it.
        assertThrows(ExecutionException.class, () -> context.readAsync(VERTEX_SCHEME,
                tuples(VERTEX_SCHEME, "one,person,Alice,1990-05-01"), EDGE_SCHEME, null, "badText").get(60, TimeUnit.SECONDS));
        // Writing a graph that was never loaded fails too, and here the synchronous call itself
        // throws ExecutionException.
        assertThrows(ExecutionException.class, () -> context.writeToJavaRdds(CONFIG, "noSuchGraph"));
    }

    @Test
    public void textColumnsAreTypedByTheScheme() {
        // Uses INTEGER ids, no label column and three typed properties.
        TwoTablesSparkGraphConfig config = GraphConfigBuilder.forTwoTablesSpark().setVertexIdType(IdType.INTEGER)
                .addVertexProperty("score", PropertyType.FLOAT).addVertexProperty("active", PropertyType.BOOLEAN)
                .addVertexProperty("visits", PropertyType.LONG).build();
        GraphVertexTableTuple vertex = new GraphVertexTableTuple();
        // With no label column the second field is score, and the row has no third property field,
        // so visits stays null.
        vertex.set("7,2.5,true".split(","), new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, config));
        assertEquals(7, vertex.getId());
        assertNull(vertex.getLabel());
        // Each field is converted to the scheme's type, so 2.5 becomes a float and true a Boolean.
        assertEquals(Arrays.asList(2.5f, true, null), vertex.getProperties());

        GraphEdgeTableTuple edge = new GraphEdgeTableTuple();
        // Parsed with the edge scheme of CONFIG, whose key, source and destination are longs.
        edge.set("4,1,2,knows,0.5".split(","), EDGE_SCHEME);
        assertEquals(Arrays.asList(4L, 1L, 2L, "knows"),
                Arrays.asList(edge.getKey(), edge.getSrcId(), edge.getDstId(), edge.getLabel()));
        assertEquals(List.of(0.5), edge.getProperties());
    }
}
