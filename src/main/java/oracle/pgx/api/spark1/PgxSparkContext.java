/*
 * Moves data between Spark 1.x DataFrames and PGX graphs in both directions. Reading builds a
 * two-table Spark graph config from the frames' schemas, maps each Row to a vertex or edge tuple
 * and hands the RDDs to the base class's async read. Writing asks the base class for tuple RDDs of
 * a graph and maps each tuple back to a Row under a scheme taken from the same config. Both
 * directions use one column layout: vertices are id, optional label, then properties; edges are
 * optional key, source id, destination id, optional label, then properties.
 */
package oracle.pgx.api.spark1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.PgxSparkContextBase;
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
 * {@code PgxSparkContext} provides access to the PGX session for a given spark context.
 */
public class PgxSparkContext extends PgxSparkContextBase {

  private static final Logger LOG = LoggerFactory.getLogger(PgxSparkContext.class);

  @Override
  protected void checkVersion() {
    // Only the first character of the version string is checked, so any "1.x" version such as
    // "1.6.3" passes and "2.0.0" throws.
    if (sparkVersion.charAt(0) != '1') {
      throw new PgxSparkRuntimeException(
          ErrorMessages.getMessage("VERSION_MISMATCH_SPARK", sparkVersion, "1.x.x"));
    }
  }

  public PgxSparkContext(JavaSparkContext sc, PgxSession session) {
    super(sc, session);
  }

  public PgxSparkContext(SQLContext sqlc, PgxSession session) {
    super(sqlc, session);
  }

  /**
   * Reads a pg property graph from Spark DataFrames.
   *
   * @param vertexDataFrame vertex DataFrame
   * @param edgeDataFrame   edge DataFrame
   * @param graphName       name of the graph to load
   * @return a future of the created pg property graph
   */
  public PgxFuture<PgxGraph> readAsync(DataFrame vertexDataFrame, DataFrame edgeDataFrame,
      String graphName) throws ExecutionException, InterruptedException {
    // The context may have been built from a JavaSparkContext alone, so the SQL context is created
    // from it on first use.
    if (sparkSqlContext == null) {
      sparkSqlContext = new SQLContext(sparkContext);
    }

    // The config is derived from the schemas of the given frames; buildConfig throws
    // IllegalArgumentException when both frames are null.
    TwoTablesSparkGraphConfig config =
        buildConfig(vertexDataFrame, edgeDataFrame).build();

    // A null frame gives a null RDD, and the config built for it has the matching skip flag set,
    // so only one side need be supplied.
    JavaRDD<GraphVertexTableTuple> vertexRdd = vertexDataFrame == null ? null
        : convertFrameToVertexRdd(config, vertexDataFrame);
    JavaRDD<GraphEdgeTableTuple> edgeRdd = edgeDataFrame == null ? null
        : convertFrameToEdgeRdd(config, edgeDataFrame);

    return readInternalAsync(config, vertexRdd, edgeRdd, graphName);
  }

  /**
   * Writes a PGX graph to Spark DataFrames.
   *
   * @param vStruct   scheme defining the vertex table
   * @param eStruct   scheme defining the edge table
   * @param graphName name of the graph to write
   * @return a future of a pair of two DataFrames: (i) the vertex DataFrame and (ii) the edge DataFrame
   */
  public PgxFuture<Pair<DataFrame, DataFrame>> writeToDataframesAsync(StructType vStruct,
      StructType eStruct, String graphName) throws ExecutionException, InterruptedException {
    TwoTablesSparkGraphConfig config =
        buildConfig(vStruct, eStruct).build();

    PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> javaRddsPromise =
        writeToJavaRddsInternalAsync(config, graphName);

    // Rows are built only after the export future completes, and the captured config gives both
    // the row layout and the scheme passed to createDataFrame.
    return javaRddsPromise.thenApply((rddPair) -> {
      return new Pair<DataFrame, DataFrame>(convertVertexRddToFrame(config, rddPair.getFirst()),
          convertEdgeRddToFrame(config, rddPair.getSecond()));
    });
  }

  /**
   * Writes a PGX graph to Spark DataFrames.
   *
   * @param vScheme   scheme defining the vertex table
   * @param eScheme   scheme defining the edge table
   * @param graphName name of the graph to write
   * @return a future of a pair of two DataFrames: (i) the vertex DataFrame and (ii) the edge DataFrame
   */
  public PgxFuture<Pair<DataFrame, DataFrame>> writeToDataframesAsync(GraphTableScheme vScheme,
      GraphTableScheme eScheme, String graphName) throws ExecutionException, InterruptedException {
    TwoTablesSparkGraphConfig config =
        buildConfig(vScheme, eScheme).build();

    PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> javaRddsPromise =
        writeToJavaRddsInternalAsync(config, graphName);

    // Same conversion as the StructType overload; only the source of the table schemes differs.
    return javaRddsPromise.thenApply((rddPair) -> {
      return new Pair<DataFrame, DataFrame>(convertVertexRddToFrame(config, rddPair.getFirst()),
          convertEdgeRddToFrame(config, rddPair.getSecond()));
    });
  }

  private DataFrame convertVertexRddToFrame(TwoTablesSparkGraphConfig config,
      JavaRDD<GraphVertexTableTuple> vertexRdd) {
    if (sparkSqlContext == null) {
      sparkSqlContext = new SQLContext(sparkContext);
    }

    // When vertex labels are loaded, the label becomes the second column, right after the id, to
    // match the extracted scheme.
    boolean enableLabel = config.isVertexLabelsLoadingEnabled();
    StructType scheme = extractVertexSchemeFromGraphConfig(config);

    JavaRDD<Row> rowRdd =
        vertexRdd.map((Function<GraphVertexTableTuple, Row> & Serializable) (vertexTuple) -> {
          // The capacity of one plus the property count is only a hint; with a label the list
          // grows by one slot.
          ArrayList<Object> args = new ArrayList<>(1 + vertexTuple.getNumProperties());
          args.add(vertexTuple.getId());
          if (enableLabel) {
            args.add(vertexTuple.getLabel());
          }

          // A null property list yields a row holding just the id and optional label.
          List<Serializable> properties = vertexTuple.getProperties();
          if (properties != null) {
            // process dates
            for (int i = 0; i < properties.size(); ++i) {
              if (properties.get(i) instanceof Date) {
                // Each java.util.Date is replaced in the tuple's own list by a java.sql.Date with
                // the same millisecond value, for example getTime() of 0 gives java.sql.Date(0),
                // because Spark SQL date columns hold java.sql.Date.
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

    // The callee cannot reassign this local, since Java passes the Integer reference by value, so
    // numFinalCols stays 0 and acts only as the list's initial capacity.
    Integer numCols = 0;
    boolean enableKey = config.isLoadEdgeKeys();
    boolean enableLabel = config.isEdgeLabelLoadingEnabled();
    StructType scheme = extractEdgeSchemeFromGraphConfig(config, numCols);

    // The lambda needs an effectively final copy to capture.
    final int numFinalCols = numCols;
    JavaRDD<Row> rowRdd =
        edgeRdd.map((Function<GraphEdgeTableTuple, Row> & Serializable) (edgeTuple) -> {
          ArrayList<Object> args = new ArrayList<>(numFinalCols);

          // The key column comes first, and only when edge keys are loaded, followed by source,
          // destination, optional label and properties.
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
            // process dates
            for (int i = 0; i < properties.size(); ++i) {
              if (properties.get(i) instanceof Date) {
                // Same in-place date conversion as for vertices, applied before the properties are
                // appended.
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
    boolean enableLabel = config.isVertexLabelsLoadingEnabled();
    IdType keyType = config.getVertexIdType();
    // The id must be column 0, and typed Row getters fail inside the Spark task when the column's
    // type does not match the configured id type.
    return dataFrame.javaRDD().map((Function<Row, GraphVertexTableTuple> & Serializable) (row) -> {
      int colIdx = 0;
      GraphVertexTableTuple tuple = new GraphVertexTableTuple();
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
        // The map is lazy, so an unsupported id type surfaces only when the RDD is computed, not
        // when this method returns.
        default:
          throw new PgxSparkRuntimeException(
              ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", keyType));
      }

      if (enableLabel) {
        tuple.setLabel(row.getString(colIdx++));
      }

      // Every column after the id and label becomes a property, so property order follows column
      // order.
      for (int i = colIdx; i < row.length(); ++i) {
        tuple.addProperty(row.get(i));
      }

      return tuple;
    });
  }

  JavaRDD<GraphEdgeTableTuple> convertFrameToEdgeRdd(TwoTablesSparkGraphConfig config,
      DataFrame dataFrame) {
    boolean enableKey = config.isLoadEdgeKeys();
    boolean enableLabel = config.isEdgeLabelLoadingEnabled();
    // Source and destination columns reference vertices, so they are read with the vertex id type.
    IdType keyType = config.getVertexIdType();
    return dataFrame.javaRDD().map((Function<Row, GraphEdgeTableTuple> & Serializable) (row) -> {
      int colIdx = 0;
      GraphEdgeTableTuple tuple = new GraphEdgeTableTuple();

      if (enableKey) {
        // Edge keys are always read as long, whatever the vertex id type.
        tuple.setKey(row.getLong(colIdx++));
      }

      switch (keyType) {
        case INTEGER:
          // Source and destination are read at fixed offsets from colIdx, which is advanced past
          // both afterwards.
          tuple.setId(row.getInt(colIdx), row.getInt(colIdx + 1));
          break;
        case LONG:
          tuple.setId(row.getLong(colIdx), row.getLong(colIdx + 1));
          break;
        case STRING:
          tuple.setId(row.getString(colIdx), row.getString(colIdx + 1));
          break;
        default:
          throw new PgxSparkRuntimeException(
              ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", keyType));
      }

      // With a key, the ids sit in columns 1 and 2 and the label, if any, in column 3; without a
      // key they sit in columns 0 and 1.
      colIdx += 2;

      if (enableLabel) {
        tuple.setLabel(row.getString(colIdx++));
      }

      // Any remaining columns become edge properties in column order.
      for (int i = colIdx; i < row.length(); ++i) {
        tuple.addProperty(row.get(i));
      }

      return tuple;
    });
  }

  public PgxGraph read(DataFrame vertexDataFrame, DataFrame edgeDataFrame, String graphName)
      throws InterruptedException, ExecutionException {
    // Blocks until the graph is loaded; failures arrive as ExecutionException.
    return readAsync(vertexDataFrame, edgeDataFrame, graphName).get();
  }

  public Pair<DataFrame, DataFrame> writeToDataframes(StructType vStruct, StructType eStruct,
      String graphName) throws ExecutionException, InterruptedException {
    // Blocking form of the StructType writer overload.
    return writeToDataframesAsync(vStruct, eStruct, graphName).get();
  }

  private TwoTablesSparkGraphConfigBuilder buildConfig(DataFrame vertexDataFrame,
      DataFrame edgeDataFrame) {
    // At least one frame is required, since the config needs one table to describe.
    if (vertexDataFrame == null && edgeDataFrame == null) {
      throw new IllegalArgumentException("vertexDataFrame and edgeDataFrame NULL");
    }
    StructType vScheme = vertexDataFrame == null ? null : vertexDataFrame.schema();
    StructType eScheme = edgeDataFrame == null ? null : edgeDataFrame.schema();
    // RDDs are taken from the frames only so adjustNumWorkers can size the work; the first value
    // of its pair is used for vertices and the second for edges.
    JavaRDD<Row> vRDD = vertexDataFrame == null ? null : vertexDataFrame.toJavaRDD();
    JavaRDD<Row> eRDD = edgeDataFrame == null ? null : edgeDataFrame.toJavaRDD();

    Pair<Integer, Integer> numWorkers = adjustNumWorkers(vRDD, eRDD);
    int numVPartitions = numWorkers.getFirst();
    int numEPartitions = numWorkers.getSecond();

    // The scheme-based overload gives the base builder, then worker counts are set and any missing
    // side is marked as skipped so it is not loaded.
    TwoTablesSparkGraphConfigBuilder builder = buildConfig(vScheme, eScheme);
    builder.setNumSparkNodeWorkers(numVPartitions).setNumSparkEdgeWorkers(numEPartitions)
        .setSkipNodes(vertexDataFrame == null).setSkipEdges(edgeDataFrame == null);
    return builder;
  }

}
