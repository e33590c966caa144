package oracle.pgx.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfigBuilder;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for conversions between PGX graphs and {@link DataFrame}.
 *
 * @deprecated Supports only Spark 1.x
 */
@Deprecated
public class PgxSparkContext extends PgxSparkContextBase {

  private static final Logger LOG = LoggerFactory.getLogger(PgxSparkContext.class);

  @Override
  protected void checkVersion() {
    // Only the first character is checked, so any version string starting with '1' passes. An
    // empty version string makes charAt throw instead.
    if (sparkVersion.charAt(0) != '1') {
      throw new PgxSparkRuntimeException(
        ErrorMessages.getMessage("VERSION_MISMATCH_SPARK", sparkVersion, "1.x.x"));
    }
  }

  /**
   * Creates a new PGX Spark context.
   *
   * @param sc SparkContext
   * @param session session
   */
  public PgxSparkContext(JavaSparkContext sc, PgxSession session) {
    super(sc, session);
  }

  /**
   * Creates a new PGX Spark context.
   *
   * @param sqlc SQLContext
   * @param session session
   */
  public PgxSparkContext(SQLContext sqlc, PgxSession session) {
    super(sqlc, session);
  }

  /**
   * Asynchronously builds a PGX in-memory graph based on two Spark dataframes (one for vertex
   * data, one for edge data).
   *
   * If vertexDataFrame is null then the PGX graph is built only from edges. If edgeDataFrame is
   * null then the PGX graph is built only from vertices - without edges.
   *
   * @param vertexDataFrame vertex data frame
   * @param edgeDataFrame edge data frame
   * @param graphName name of PGX in-memory graph
   *
   * @return a future for the new PGX in-memory graph
   */
  public PgxFuture<PgxGraph> readAsync(DataFrame vertexDataFrame, DataFrame edgeDataFrame,
      String graphName) throws ExecutionException, InterruptedException {
    // A context built from a JavaSparkContext has no SQLContext yet, so one is created on first
    // use.
    if (sparkSqlContext == null) {
      sparkSqlContext = new SQLContext(sparkContext);
    }

    TwoTablesSparkGraphConfig config =
        buildConfig(vertexDataFrame, edgeDataFrame).build();

    // A null frame gives a null RDD. buildConfig marks that side as skipped, so the graph is read
    // from the other side only.
    JavaRDD<GraphVertexTableTuple> vertexRdd =
        (vertexDataFrame == null) ? null : convertFrameToVertexRdd(config, vertexDataFrame);
    JavaRDD<GraphEdgeTableTuple> edgeRdd =
        (edgeDataFrame == null) ? null : convertFrameToEdgeRdd(config, edgeDataFrame);

    return readInternalAsync(config, vertexRdd, edgeRdd, graphName);
  }

  /**
   * Asynchronously writes a PGX in-memory graph into two Spark dataframes (one for vertex
   * data, one for edge data).
   *
   * @param vStruct vertex schema
   * @param eStruct edge schema
   * @param graphName name of PGX in-memory graph
   *
   * @return a future for the pair (vertexDataFrame, edgeDataFrame)
   */
  public PgxFuture<Pair<DataFrame, DataFrame>> writeToDataframesAsync(StructType vStruct,
      StructType eStruct, String graphName) throws ExecutionException, InterruptedException {
    TwoTablesSparkGraphConfig config =
        buildConfig(vStruct, eStruct).build();

    PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> javaRddsPromise =
        writeToJavaRddsInternalAsync(config, graphName);
    // Conversion to dataframes happens in the continuation, after the RDD pair is ready. The same
    // config drives both the RDDs and the schemes.
    return javaRddsPromise.thenApply((rddPair) -> new Pair<>(
      convertVertexRddToFrame(config, rddPair.getFirst()),
      convertEdgeRddToFrame(config, rddPair.getSecond())));
  }


  /**
   * Asynchronously writes a PGX in-memory graph back into two Spark dataframes (one for vertex
   * data, one for edge data).
   *
   * @param vScheme vertex table scheme
   * @param eScheme edge table scheme
   * @param graphName name of PGX in-memory graph
   *
   * @return an asynchronous computation that results to the pair (vertexDataFrame, edgeDataFrame)
   */
  public PgxFuture<Pair<DataFrame, DataFrame>> writeToDataframesAsync(
      GraphTableScheme vScheme, GraphTableScheme eScheme, String graphName)
      throws ExecutionException, InterruptedException {

    TwoTablesSparkGraphConfig config =
        buildConfig(vScheme, eScheme).build();

    PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> javaRddsPromise =
        writeToJavaRddsInternalAsync(config, graphName);
    return javaRddsPromise.thenApply((rddPair) -> new Pair<>(
      convertVertexRddToFrame(config, rddPair.getFirst()),
      convertEdgeRddToFrame(config, rddPair.getSecond())));
  }


  private DataFrame convertVertexRddToFrame(TwoTablesSparkGraphConfig config,
      JavaRDD<GraphVertexTableTuple> vertexRdd) {
    // Created lazily for the same reason as in readAsync, because a DataFrame can only be built
    // through an SQLContext.
    if (sparkSqlContext == null) {
      sparkSqlContext = new SQLContext(sparkContext);
    }

    final boolean enableLabel = config.isVertexLabelsLoadingEnabled();
    final StructType scheme = extractVertexSchemeFromGraphConfig(config);

    // The Serializable intersection cast lets Spark ship the lambda to executors. Row values must
    // follow the column order of the scheme: id, optional label, then properties.
    JavaRDD<Row> rowRdd = vertexRdd.map((Function<GraphVertexTableTuple, Row> & Serializable) vertexTuple -> {
      ArrayList<Object> args = new ArrayList<>(1 + vertexTuple.getNumProperties());

      // add id first
      args.add(vertexTuple.getId());

      // The label column, when enabled, always comes directly after the id.
      if (enableLabel) {
        // add label
        args.add(vertexTuple.getLabel());
      }

      // add properties
      List<Serializable> properties = vertexTuple.getProperties();

      if (properties != null) {
        // convert all java.util.Date values to java.sql.Date before passing them on
        for (int i = 0; i < properties.size(); i++) {
          // Spark SQL's DateType columns take java.sql.Date, so java.util.Date values are
          // rewrapped with the same epoch millis. A value that is already a java.sql.Date also
          // matches and is rewrapped. The tuple's own property list is changed in place.
          if (properties.get(i) instanceof Date) {
            properties.set(i, new java.sql.Date(((Date) properties.get(i)).getTime()));
          }
        }
        args.addAll(properties);
      }

      return RowFactory.create(args.toArray(new Object[args.size()]));
    });
    return getSparkSqlContext().createDataFrame(rowRdd, scheme);
  }

  DataFrame convertEdgeRddToFrame(TwoTablesSparkGraphConfig config,
      JavaRDD<GraphEdgeTableTuple> edgeRdd) {
    if (sparkSqlContext == null) {
      sparkSqlContext = new SQLContext(sparkContext);
    }

    Integer numCols = 0;
    final boolean enableKey = config.isLoadEdgeKeys();
    final boolean enableLabel = config.isEdgeLabelLoadingEnabled();
    final StructType scheme = extractEdgeSchemeFromGraphConfig(config, numCols);

    // Rows have the structure [edge_key,] start_vertex, destination_vertex [, edge_label]
    // [, property_1, property_2, ...].
    final int numFinalCols = numCols;
    // Row values must follow the order of the scheme built from the same config, or
    // createDataFrame mislabels columns.
    JavaRDD<Row> rowRdd = edgeRdd.map((Function<GraphEdgeTableTuple, Row> & Serializable) edgeTuple -> {
      ArrayList<Object> args = new ArrayList<>(numFinalCols);

      if (enableKey) {
        args.add(edgeTuple.getKey());
      }

      args.add(edgeTuple.getSrcId());
      args.add(edgeTuple.getDstId());

      if (enableLabel) {
        args.add(edgeTuple.getLabel());
      }

      List<Serializable> properties = edgeTuple.getProperties();

      if (properties != null) {
        // convert all java.util.Date values to java.sql.Date before passing them on
        for (int i = 0; i < properties.size(); i++) {
          if (properties.get(i) instanceof Date) {
            properties.set(i, new java.sql.Date(((Date) properties.get(i)).getTime()));
          }
        }
        args.addAll(properties);
      }

      return RowFactory.create(args.toArray(new Object[args.size()]));
    });
    return getSparkSqlContext().createDataFrame(rowRdd, scheme);
  }

  JavaRDD<GraphVertexTableTuple> convertFrameToVertexRdd(TwoTablesSparkGraphConfig config,
      DataFrame dataFrame) {
    final boolean enableLabel = config.isVertexLabelsLoadingEnabled();
    final IdType keyType = config.getVertexIdType();

    return dataFrame.javaRDD().map((Function<Row, GraphVertexTableTuple> & Serializable) row -> {
      int colIdx = 0;
      GraphVertexTableTuple tuple = new GraphVertexTableTuple();

      // The configured id type picks the Row getter. A column whose Spark type differs makes the
      // getter fail at runtime instead of converting.
      switch (keyType) {
        case INTEGER:
          tuple.setId(row.getInt(colIdx++));
          break;
        case LONG:
          tuple.setId(row.getLong(colIdx++));
          break;
        case STRING:
          tuple.setId(row.getString(colIdx++));
          break;
        default:
          throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", keyType));
      }

      if (enableLabel) {
        tuple.setLabel(row.getString(colIdx++));
      }

      // Every column after the id and optional label becomes a property, in column order. A frame
      // with no further columns yields a vertex with no properties.
      for (int i = colIdx; i < row.length(); ++i) {
        tuple.addProperty(row.get(i));
      }

      return tuple;
    });
  }

  JavaRDD<GraphEdgeTableTuple> convertFrameToEdgeRdd(TwoTablesSparkGraphConfig config,
      DataFrame dataFrame) {
    final boolean enableKey = config.isLoadEdgeKeys();
    final boolean enableLabel = config.isEdgeLabelLoadingEnabled();
    // Edge endpoints use the vertex id type, because source and destination refer to vertex ids.
    final IdType keyType = config.getVertexIdType();

    return dataFrame.javaRDD().map((Function<Row, GraphEdgeTableTuple> & Serializable) row -> {
      int colIdx = 0;
      GraphEdgeTableTuple tuple = new GraphEdgeTableTuple();

      if (enableKey) {
        tuple.setKey(row.getLong(colIdx++));
      }

      // Source and destination sit in adjacent columns. With keys and labels enabled, the key is
      // column 0, source 1, destination 2, label 3, and properties start at 4.
      switch (keyType) {
        case INTEGER:
          tuple.setId(row.getInt(colIdx), row.getInt(colIdx + 1));
          break;
        case LONG:
          tuple.setId(row.getLong(colIdx), row.getLong(colIdx + 1));
          break;
        case STRING:
          tuple.setId(row.getString(colIdx), row.getString(colIdx + 1));
          break;
        default:
          throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", keyType));
      }

      // Advances past both endpoint columns only after the switch, since the getters above read
      // colIdx and colIdx + 1 without incrementing.
      colIdx += 2;

      if (enableLabel) {
        tuple.setLabel(row.getString(colIdx++));
      }

      for (int i = colIdx; i < row.length(); ++i) {
        tuple.addProperty(row.get(i));
      }

      return tuple;
    });
  }

  /**
   * Builds a PGX in-memory graph based on two Spark dataframes (one for vertex data, one for edge
   * data).
   *
   * If vertexDataFrame is null then the PGX graph is built only from edges. If edgeDataFrame is
   * null then the PGX graph is built only from vertices - without edges.
   *
   * @param vertexDataFrame vertex data frame
   * @param edgeDataFrame edge data frame
   * @param graphName name of PGX in-memory graph
   *
   * @return the new PGX graph
   */
  public PgxGraph read(DataFrame vertexDataFrame, DataFrame edgeDataFrame, String graphName)
      throws InterruptedException, ExecutionException {
    // Blocks the calling thread until the asynchronous load completes.
    return readAsync(vertexDataFrame, edgeDataFrame, graphName).get();
  }

  /**
   * Writes a PGX in-memory graph into two Spark dataframes (one for vertex data, one for edge
   * data).
   *
   * @param vStruct vertex schema
   * @param eStruct edge schema
   * @param graphName name of PGX in-memory graph
   *
   * @return the pair (vertexDataFrame, edgeDataFrame)
   */
  public Pair<DataFrame, DataFrame> writeToDataframes(StructType vStruct, StructType eStruct,
      String graphName) throws ExecutionException, InterruptedException {
    // Blocks until both dataframes have been built.
    return writeToDataframesAsync(vStruct, eStruct, graphName).get();
  }

  private TwoTablesSparkGraphConfigBuilder buildConfig(DataFrame vertexDataFrame,
      DataFrame edgeDataFrame) {
    // At least one frame is required, since the graph cannot be built from neither side.
    if ((vertexDataFrame == null) && (edgeDataFrame == null)) {
      throw new IllegalArgumentException("vertexDataFrame and edgeDataFrame NULL");
    }

    StructType vScheme = (vertexDataFrame == null) ? null : vertexDataFrame.schema();
    StructType eScheme = (edgeDataFrame == null) ? null : edgeDataFrame.schema();
    JavaRDD<Row> vRDD = (vertexDataFrame == null) ? null : vertexDataFrame.toJavaRDD();
    JavaRDD<Row> eRDD = (edgeDataFrame == null) ? null : edgeDataFrame.toJavaRDD();
    // The pair holds the vertex count first and the edge count second. These become the node and
    // edge worker settings below.
    Pair<Integer, Integer> numWorkers = adjustNumWorkers(vRDD, eRDD);
    int numVPartitions = numWorkers.getFirst();
    int numEPartitions = numWorkers.getSecond();

    TwoTablesSparkGraphConfigBuilder builder = buildConfig(vScheme, eScheme);
    // The skip flags follow which frames are null. They must agree with the null RDDs passed to
    // readInternalAsync.
    builder.setNumSparkNodeWorkers(numVPartitions).setNumSparkEdgeWorkers(numEPartitions)
        .setSkipNodes(vertexDataFrame == null).setSkipEdges(edgeDataFrame == null);
    return builder;
  }

}
