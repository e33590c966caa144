/*
 * Runs one round trip between Spark and the graph server. It starts a local Spark context and
 * opens a session on a remote server, then wraps both in a PgxSparkContext. It builds a three-row
 * vertex DataFrame and a two-row edge DataFrame and loads them as the graph "people", printing its
 * vertex and edge counts. It then writes that graph back into two DataFrames with the same schemas
 * and prints both.
 */
package oracle.pgx.example;

import java.util.Arrays;

import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.api.spark1.PgxSparkContext;
import oracle.pgx.common.Pair;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.StructType;

/**
 * Loads a small graph from two DataFrames into the graph server (the stand-in of stubs/) and
 * writes it back into two DataFrames.
 */
public class SparkGraphExample {

    public static void main(String[] args) throws Exception {
        // Runs Spark in process with two worker threads, binds the driver to the loopback address
        // and turns the web UI off, so no network setup is needed.
        SparkConf conf = new SparkConf().setMaster("local[2]").setAppName("graph example")
                .set("spark.driver.host", "127.0.0.1").set("spark.ui.enabled", "false");
        // Try-with-resources stops the Spark context when main ends, also when a step below
        // throws.
        try (JavaSparkContext sc = new JavaSparkContext(conf)) {
            sc.setLogLevel("WARN");
            SQLContext sqlContext = new SQLContext(sc);
            // The session comes from a remote server instance because both context classes refuse
            // embedded sessions with IllegalArgumentException, as ContextTest checks.
            PgxSession session = ServerInstance.remote().createSession("example");
            PgxSparkContext context = new PgxSparkContext(sqlContext, session);

            // The column order matches what GraphTableScheme.columns gives a vertex table with
            // labels: key, label, then the properties.
            StructType vertexSchema = new StructType().add("id", "long").add("label", "string")
                    .add("name", "string").add("age", "int");
            // The three rows are split over two partitions.
            DataFrame vertices = sqlContext.createDataFrame(sc.parallelize(Arrays.asList(
                    RowFactory.create(1L, "person", "Alice", 31),
                    RowFactory.create(2L, "person", "Bob", 27),
                    RowFactory.create(3L, "person", "Carol", 45)), 2), vertexSchema);
            // The source and destination ids are longs, the same type as the vertex ids, and both
            // edges point at vertices defined above.
            StructType edgeSchema = new StructType().add("srcid", "long").add("dstid", "long")
                    .add("label", "string").add("weight", "double");
            DataFrame edges = sqlContext.createDataFrame(sc.parallelize(Arrays.asList(
                    RowFactory.create(1L, 2L, "knows", 0.5),
                    RowFactory.create(2L, 3L, "knows", 1.5)), 2), edgeSchema);

            PgxGraph graph = context.read(vertices, edges, "people");
            System.out.println("graph " + graph.getName() + ": " + graph.getNumVertices() + " vertices, "
                    + graph.getNumEdges() + " edges");

            // Reuses the load schemas and the graph name, so the returned frames have the same
            // columns as the input.
            Pair<DataFrame, DataFrame> frames = context.writeToDataframes(vertexSchema, edgeSchema, "people");
            frames.getFirst().show();
            frames.getSecond().show();
        }
    }
}
