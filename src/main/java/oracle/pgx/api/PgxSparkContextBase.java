/*
 * Moves graph data between Spark and a remote PGX server in both directions. Loading builds a
 * two-table Spark graph config from bean classes, table schemes or Spark struct types, asks the
 * core for vertex and edge data listeners, and runs Spark jobs that push each RDD partition to
 * them while the session reads the graph. Storing asks for listeners the same way, issues a store
 * command, and fills one Spark partition per worker with the tuples received, then optionally
 * converts them to beans or Datasets. The column-name lists are filled in the constructor before
 * any struct-type config is built, and each subclass supplies the Spark version check.
 */
package oracle.pgx.api;

import java.lang.instrument.IllegalClassFormatException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfigBuilder;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfigBuilder;
import oracle.pgx.spark.transformers.TableConvertMapPartition;
import oracle.pgx.spark.transformers.TableReadAndSendGenericMapPartition;
import oracle.pgx.spark.transformers.TableReadAndSendMapPartition;
import oracle.pgx.spark.transformers.TableReadMapPartition;
import oracle.pgx.spark.transformers.TableReceiveAndWriteMapPartition;
import oracle.pgx.spark.transformers.TypeConvertHelper;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class is responsible for reading data from Spark RDD and send data to PGX server or PGX in-memory. It also needs 
 * to read data from PGX server or PGX in-memory and write out to Spark RDD. 
 * PgxSparkContextBase is base class for PgxSparkContext and implements common functionality between different Spark version. 
 * While PgxSparkContext is version-specific class and needs to be implemented in each version to have version specific
 * functions addressed
 */
public abstract class PgxSparkContextBase {
    private static final Logger LOG = LoggerFactory.getLogger(PgxSparkContextBase.class);

    /**
     * Java Spark context used to run every send job and to parallelize the receiving RDDs; set
     * once in the constructor.
     */
    protected final JavaSparkContext sparkContext;
    /**
     * Stays null unless a SQL context was given to the constructor or getSparkSqlContext has been
     * called.
     */
    protected SQLContext sparkSqlContext;
    protected final PgxSession pgxSession;
    /**
     * Remote core taken from the session; it creates the data listeners and issues the store
     * command.
     */
    protected final RemoteCoreImpl core;

    // internal parameters
    protected ArrayList<String> vlabelColName;
    /**
     * Each of these lists holds the column names that buildConfig(StructType, StructType) accepts
     * for one role, compared after lowercasing both sides and trimming the schema name;
     * initColNames fills each with one fixed name and one default name from TableColumnNames.
     */
    protected ArrayList<String> elabelColName;
    protected ArrayList<String> vidColName;
    protected ArrayList<String> eidColName;
    protected ArrayList<String> svidColName;
    protected ArrayList<String> dvidColName;

    /**
     * Version string reported by the Spark context at construction, returned by getSparkVersion.
     */
    protected String sparkVersion;

    /**
     * Constructs a PGX Spark context using a Java Spark context.
     *
     * @param sc Java Spark context
     * @param session PGX session
     */
    public PgxSparkContextBase(final JavaSparkContext sc, final PgxSession session) {
        // Only remote server instances are accepted; embedded sessions are rejected here, before
        // their core is cast to the remote one.
        if (session.getServerInstance().isEmbeddedInstance()) {
            throw new IllegalArgumentException("embedded mode not supported");
        }
        this.pgxSession = session;
        // The cast holds because embedded instances were rejected above.
        this.core = (RemoteCoreImpl)session.getCore();
        this.sparkContext = sc;
        this.sparkSqlContext = null;

        this.sparkVersion = sc.version();

        // The column-name lists are filled before checkVersion so the subclass check can rely on
        // them; both calls are virtual, so an override runs before any field initializer of the
        // subclass.
        initColNames();

        checkVersion();
    }

    /**
     * Constructs a PGX Spark context using a Spark SQL context. Keep SQL context for future usage.
     *
     * @param sqlc Spark SQL context
     * @param session PGX session
     */
    public PgxSparkContextBase(final SQLContext sqlc, final PgxSession session) {
        // The delegated constructor sets sparkSqlContext to null, so the given SQL context has to
        // be stored after it returns.
        this(new JavaSparkContext(sqlc.sparkContext()), session);

        this.sparkSqlContext = sqlc;
    }

    /**
     * @return SQL context.
     */
    public SQLContext getSparkSqlContext() {
        // Lazy creation: the first call wraps the Java Spark context in a new SQL context and
        // later calls return that same instance.
        if (this.sparkSqlContext == null) {
            this.sparkSqlContext = new SQLContext(this.sparkContext);
        }
        return this.sparkSqlContext;
    }

    /**
     * @return Spark Version of PGX-Spark Context.
     */
    public String getSparkVersion() {
        return this.sparkVersion;
    }

    public PgxSession getPgxSession() {
        return pgxSession;
    }

    public JavaSparkContext getSparkContext() {
        return sparkContext;
    }

    public <V, E> PgxFuture<PgxGraph> readAsync(Class<V> vertexBeanClass, JavaRDD<V> vertexRdd,
                                           Class<E> edgeBeanClass, JavaRDD<E> edgeRdd, String graphName) throws IllegalClassFormatException, NoSuchMethodException {

        // The config takes its vertex id type, properties and label flags from the bean classes,
        // and its worker counts from the RDD partition counts.
        TwoTablesSparkGraphConfig graphConfig =
                buildConfig(vertexBeanClass, vertexRdd, edgeBeanClass, edgeRdd).build();

        return readInternalAsync(vertexBeanClass, vertexRdd, edgeBeanClass, edgeRdd, graphConfig, graphName);
    }

    public <V, E> PgxGraph read(Class<V> vertexBeanClass, JavaRDD<V> vertexRdd,
                                Class<E> edgeBeanClass, JavaRDD<E> edgeRdd, String graphName) throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        // Blocks until the vertex and edge data have been sent and the graph read has finished; a
        // failure at any step surfaces as ExecutionException.
        return readAsync(vertexBeanClass, vertexRdd, edgeBeanClass, edgeRdd, graphName).get();
    }

    protected <V, E> PgxFuture<PgxGraph> readAsync(Class<V> vertexBeanClass, Dataset<V> vertexDataset,
                                                   Class<E> edgeBeanClass, Dataset<E> edgeDataset, String graphName) throws IllegalClassFormatException, NoSuchMethodException {
        // Each Dataset is turned into its underlying Java RDD, so loading goes through the same
        // RDD path as the public readAsync.
        return readAsync(vertexBeanClass, vertexDataset.rdd().toJavaRDD(),
                edgeBeanClass, edgeDataset.rdd().toJavaRDD(), graphName);
    }

    protected <V, E> PgxGraph read(Class<V> vertexBeanClass, Dataset<V> vertexDataset,
                                   Class<E> edgeBeanClass, Dataset<E> edgeDataset, String graphName) throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        return readAsync(vertexBeanClass, vertexDataset, edgeBeanClass, edgeDataset, graphName).get();
    }

    @Deprecated
    public PgxFuture<PgxGraph> readAsync(GraphTableScheme vScheme, JavaRDD<GraphVertexTableTuple> vertexRdd,
                                   GraphTableScheme eScheme, JavaRDD<GraphEdgeTableTuple> edgeRdd, String graphName) {

        // Throws PgxSparkRuntimeException when both schemes or both RDDs are null; a null RDD
        // marks that side as skipped in the config.
        TwoTablesSparkGraphConfig config =
                buildConfig(vScheme, vertexRdd, eScheme, edgeRdd).build();

        return readInternalAsync(config, vertexRdd, edgeRdd, graphName);
    }

    @Deprecated
    public PgxGraph read(GraphTableScheme vScheme, JavaRDD<GraphVertexTableTuple> vertexRdd,
                         GraphTableScheme eScheme, JavaRDD<GraphEdgeTableTuple> edgeRdd, String graphName) throws InterruptedException, ExecutionException {
        return readAsync(vScheme, vertexRdd, eScheme, edgeRdd, graphName).get();
    }

    /*
        JavaRDD<GraphVertexTableTuple> & JavaRDD<GraphEdgeTableTuple> are used for backward-compatibility.
     */
    protected PgxFuture<PgxGraph> readInternalAsync(TwoTablesSparkGraphConfig graphConfig,
                                                    JavaRDD<GraphVertexTableTuple> vertexRdd, JavaRDD<GraphEdgeTableTuple> edgeRdd, String graphName) {
        // Schemes are rebuilt from the final config rather than from the caller's schemes, so the
        // send functions see the same id type and properties the server will expect.
        GraphTableScheme vertexTableScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, graphConfig);
        GraphTableScheme edgeTableScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, graphConfig);
        TableReadAndSendMapPartition<GraphVertexTableTuple> vFunction = new TableReadAndSendMapPartition<>(vertexTableScheme);
        TableReadAndSendMapPartition<GraphEdgeTableTuple> eFunction = new TableReadAndSendMapPartition<>(edgeTableScheme);

        return readInternalAsync(graphConfig, vertexRdd, edgeRdd, graphName, vFunction, eFunction);
    }

    protected <V, E> PgxFuture<PgxGraph> readInternalAsync(Class<V> vertexBeanClass,
                                                           JavaRDD<V> vertexRdd, Class<E> edgeBeanClass, JavaRDD<E> edgeRdd, TwoTablesSparkGraphConfig graphConfig, String graphName) {
        GraphTableScheme vertexTableScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, graphConfig);
        GraphTableScheme edgeTableScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, graphConfig);
        // A null bean class gives a null function; readInternalAsync only touches a function when
        // its RDD is non-null and listeners exist.
        TableReadAndSendGenericMapPartition<V> vFunction = (vertexBeanClass == null) ?
                null : new TableReadAndSendGenericMapPartition<>(vertexTableScheme, vertexBeanClass);
        TableReadAndSendGenericMapPartition<E> eFunction = (edgeBeanClass == null) ?
                null : new TableReadAndSendGenericMapPartition<>(edgeTableScheme, edgeBeanClass);

        return readInternalAsync(graphConfig, vertexRdd, edgeRdd, graphName, vFunction, eFunction);
    }

    protected <V, E> PgxFuture<PgxGraph> readInternalAsync(TwoTablesSparkGraphConfig graphConfig,
                                                           JavaRDD<V> vertexRdd, JavaRDD<E> edgeRdd, String graphName,
                                                           TableReadMapPartition<V> vFunction,
                                                           TableReadMapPartition<E> eFunction) {

        // The true flag is the one the load path passes when creating listeners; the store path
        // below passes false.
        PgxFuture<Pair<List<DataListener>, List<DataListener>>> listenersPromise =
                core.createListeners(getPgxSession().getId(), graphConfig, true);


        // Send steps run on the core's executor because each one blocks in a Spark count until its
        // job ends.
        final ExecutorService executorService = core.getContext().getExecutorService();
        PgxFuture<Long> sendPromise = listenersPromise.thenApplyAsync((listeners) -> {
            LOG.debug("vertex listeners: {}", listeners.getFirst());
            // send vertices - Dispatch a Spark job that reads data from vertex table and sends it to PGX
            List<DataListener> vListeners = listeners.getFirst();
            // A null RDD, or a null or empty listener list, skips sending for this side.
            if ((vertexRdd != null) && (vListeners != null) && (vListeners.size() > 0)) {
                // The send function gets its own copy of the listener list, then count() forces
                // Spark to run it over every partition; mapPartitionsWithIndex alone is lazy and
                // would send nothing.
                vFunction.setDescriptors(new ArrayList<>(vListeners));
                vertexRdd.mapPartitionsWithIndex(vFunction,true).count();
            }
            return listeners;
        }, executorService).thenApplyAsync((listeners) -> {
            LOG.debug("edge listeners: {}", listeners.getSecond());
            long count = 0;
            List<DataListener> eListeners = listeners.getSecond();
            if ((edgeRdd != null) && (eListeners != null) && (eListeners.size() > 0)) {
                eFunction.setDescriptors(new ArrayList<>(eListeners));
                // The count of records returned by the edge job becomes the value of the send
                // future; a skipped side leaves it at 0.
                count = edgeRdd.mapPartitionsWithIndex(eFunction,true).count();
            }
            return count;
        }, executorService);

        // promise for graph
        PgxFuture<PgxGraph> readPromise = listenersPromise.thenCompose((arg) -> {
            LOG.debug("Graph read command sent");
            return getPgxSession().readGraphWithPropertiesAsync(graphConfig, graphName);
        });

        // A failed send fails the returned future at once; else it completes with the graph.
        return sendPromise.thenCompose((count) -> readPromise);
    }

    public <V,E> PgxFuture<Pair<JavaRDD<V>, JavaRDD<E>>> writeToJavaRddsAsync(Class<V> vertexBeanClass,
                                                                            Class<E> edgeBeanClass, String graphName) throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        // Only the bean classes shape this config; no RDD exists yet, so worker counts come from
        // whatever the builder holds.
        TwoTablesSparkGraphConfig graphConfig = buildConfig(vertexBeanClass, edgeBeanClass).build();

        PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> writePromise =
                writeToJavaRddsInternalAsync(graphConfig, graphName);

        return writePromise.thenApply((rdds) -> {
           // The conversion is lazy: the bean RDDs are derived from the cached tuple RDDs and are
           // computed when the caller runs an action.
           JavaRDD<V> vertexRdd = rdds.getFirst().mapPartitionsWithIndex(new TableConvertMapPartition<>(vertexBeanClass),true);
           JavaRDD<E> edgeRdd = rdds.getSecond().mapPartitionsWithIndex(new TableConvertMapPartition<>(edgeBeanClass), true);
           return new Pair<>(vertexRdd, edgeRdd);
        });
    }

    public <V,E> Pair<JavaRDD<V>, JavaRDD<E>> writeToJavaRdds(Class<V> vertexBeanClass,
                                                              Class<E> edgeBeanClass, String graphName) throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        return writeToJavaRddsAsync(vertexBeanClass, edgeBeanClass, graphName).get();
    }

    public <V,E> PgxFuture<Pair<JavaRDD<V>, JavaRDD<E>>> writeToJavaRddsAsync(Class<V> vertexBeanClass, Object vRowFactory,
                                                                            Class<E> edgeBeanClass, Object eRowFactory,
                                                                            String graphName) throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        TwoTablesSparkGraphConfig graphConfig = buildConfig(vertexBeanClass, edgeBeanClass).build();

        PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> writePromise =
                writeToJavaRddsInternalAsync(graphConfig, graphName);

        return writePromise.thenApply(rdds -> {
           // Same as the overload above, except each converter also receives the caller's row
           // factory object for its side.
           JavaRDD<V> vertexRdd = rdds.getFirst().mapPartitionsWithIndex(new TableConvertMapPartition<>(vertexBeanClass, vRowFactory),true);
           JavaRDD<E> edgeRdd = rdds.getSecond().mapPartitionsWithIndex(new TableConvertMapPartition<>(edgeBeanClass, eRowFactory),true);
           return new Pair<>(vertexRdd, edgeRdd);
        });
    }

    public <V,E> Pair<JavaRDD<V>, JavaRDD<E>> writeToJavaRdds(Class<V> vertexBeanClass, Object vRowFactory,
                                                              Class<E> edgeBeanClass, Object eRowFactory, String graphName) throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        return writeToJavaRddsAsync(vertexBeanClass, vRowFactory, edgeBeanClass, eRowFactory, graphName).get();
    }

    public Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>> writeToJavaRdds(
            TwoTablesSparkGraphConfig graphConfig, String graphName) throws ExecutionException, InterruptedException {
        // Blocks until the graph store command has finished and both tuple RDDs have been cached
        // and counted.
        return writeToJavaRddsInternalAsync(graphConfig, graphName).get();
    }

    protected <V,E> PgxFuture<Pair<Dataset<V>,Dataset<E>>> writeToDatasetsAsync(Class<V> vertexBeanClass,
                                                                                Class<E> edgeBeanClass, String graphName) throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {
        TwoTablesSparkGraphConfig graphConfig = buildConfig(vertexBeanClass, edgeBeanClass).build();

        PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> writePromise =
                writeToJavaRddsInternalAsync(graphConfig, graphName);

        // Each tuple RDD is converted to beans and wrapped in a Dataset with a bean encoder for
        // that class, through the lazily created SQL context.
        return writePromise.thenApply(rdds -> new Pair<>(
                getSparkSqlContext().createDataset(rdds.getFirst().mapPartitionsWithIndex(
                        new TableConvertMapPartition<GraphVertexTableTuple, V>(vertexBeanClass), true).rdd(),
                        Encoders.bean(vertexBeanClass)),
                getSparkSqlContext().createDataset(rdds.getSecond().mapPartitionsWithIndex(
                        new TableConvertMapPartition<GraphEdgeTableTuple, E>(edgeBeanClass), true).rdd(),
                        Encoders.bean(edgeBeanClass))));
    }

    public PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> writeToJavaRddsAsync(
            TwoTablesSparkGraphConfig graphConfig, String graphName) throws ExecutionException, InterruptedException {
        return writeToJavaRddsInternalAsync(graphConfig, graphName);
    }

    protected PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> writeToJavaRddsInternalAsync(
            TwoTablesSparkGraphConfig graphConfig, String graphName) throws ExecutionException, InterruptedException {

        // The false flag is the one the store path passes when creating listeners; the load path
        // passes true.
        PgxFuture<Pair<List<DataListener>, List<DataListener>>> listenersPromise =
                core.createListeners(getPgxSession().getId(), graphConfig, false);

        final ExecutorService executorService = core.getContext().getExecutorService();

        // vertices
        PgxFuture<JavaRDD<GraphVertexTableTuple>> verticesPromise = listenersPromise.thenApplyAsync((listeners) -> {
            JavaRDD<GraphVertexTableTuple> vertexRdd;
            LOG.debug("vertex listeners: {}", listeners.getFirst());

            // receive vertices and store in Spark RDD
            List<Integer> vList = new ArrayList<>(graphConfig.getNumSparkNodeWorkers());
            for (int i = 0; i < graphConfig.getNumSparkNodeWorkers(); i++) {
                vList.add(i);
            }
            JavaRDD<Integer> baseVertexRdd = getSparkContext().parallelize(vList, graphConfig.getNumSparkNodeWorkers());
            // The receive function gets its own copy of the vertex listener list and yields the
            // tuples received for each partition.
            vertexRdd = baseVertexRdd.mapPartitionsWithIndex(new TableReceiveAndWriteMapPartition<>(new ArrayList<>(listeners.getFirst())), true);

            // cache() before count() keeps the received tuples; without it, every later action on
            // the RDD would make Spark recompute the partitions and run the receive function
            // again.
            vertexRdd.cache();
            vertexRdd.count();
            return vertexRdd;
        }, executorService);

        // edges
        PgxFuture<JavaRDD<GraphEdgeTableTuple>> edgesPromise = listenersPromise.thenApplyAsync((listeners) -> {
            JavaRDD<GraphEdgeTableTuple> edgeRdd;
            LOG.debug("edge listeners: {}", listeners.getSecond());

            // receive edges and store in Spark RDD
            List<Integer> eList = new ArrayList<>(graphConfig.getNumSparkEdgeWorkers());
            for (int i = 0; i < graphConfig.getNumSparkEdgeWorkers(); i++) {
                eList.add(i);
            }
            JavaRDD<Integer> baseEdgeRdd = getSparkContext().parallelize(eList, graphConfig.getNumSparkEdgeWorkers());
            edgeRdd = baseEdgeRdd.mapPartitionsWithIndex(new TableReceiveAndWriteMapPartition<>(new ArrayList<>(listeners.getSecond())), true);

            edgeRdd.cache();
            edgeRdd.count();
            return edgeRdd;
        }, executorService);

        // store the graph once the listeners are ready
        PgxFuture<PgxGraph> storePromise = listenersPromise.thenCompose((arg) -> {
            LOG.debug("Graph store command sent");
            return core.storeGraphWithProperties(getPgxSession().getId(), graphName, graphConfig, true);
        });

        // A failed store fails the returned future at once. Else it completes only after both the
        // vertex and the edge RDDs have been cached and counted.
        return storePromise.thenCompose((stored) -> verticesPromise.thenCombine(edgesPromise, (vertexRdd, edgeRdd) -> {
            return new Pair<>(vertexRdd, edgeRdd);
        }));
    }

    protected TwoTablesSparkGraphConfigBuilder buildConfig(GraphTableScheme vScheme, JavaRDD<GraphVertexTableTuple> vertexRdd,
                                            GraphTableScheme eScheme, JavaRDD<GraphEdgeTableTuple> edgeRdd) {
        // Throws only when both schemes or both RDDs are null; one side may be missing and is then
        // skipped.
        if (((vScheme == null) && (eScheme == null)) ||
                ((vertexRdd == null) && (edgeRdd == null))) {
            throw new PgxSparkRuntimeException("both of nodes rdd and edges rdd cannot be null");
        }

        // adjust num workers
        Pair<Integer, Integer> numWorkers = adjustNumWorkers(vertexRdd, edgeRdd);
        int numVPartitions = numWorkers.getFirst();
        int numEPartitions = numWorkers.getSecond();

        // build graph config
        TwoTablesSparkGraphConfigBuilder builder = buildConfig(vScheme, eScheme);
        // These settings are applied after the scheme-based builder, so partition counts and RDD
        // nullness decide the worker counts and the skip flags.
        builder.setDatastore(TwoTablesDatastore.SPARK)
                .setNumSparkNodeWorkers(numVPartitions)
                .setNumSparkEdgeWorkers(numEPartitions)
                .setSkipNodes(vertexRdd == null)
                .setSkipEdges(edgeRdd == null);

        return builder;
    }

    protected TwoTablesSparkGraphConfigBuilder buildConfig(GraphTableScheme vScheme, GraphTableScheme eScheme) {
        // Vertex key type for the whole graph, taken from whichever schemes are present.
        IdType idType;

        // decide key id type
        if ((vScheme != null) && (eScheme != null)) {
            // Both schemes must agree on the vertex id type, because the edge endpoints refer to
            // vertex keys.
            if (vScheme.getVertexIdType() != eScheme.getVertexIdType()) {
                throw new PgxSparkRuntimeException("Vertex Id types of nodes and edges are different");
            }
            idType = vScheme.getVertexIdType();
        } else if (vScheme != null) {
            idType = vScheme.getVertexIdType();
        } else { // eScheme != null
            idType = eScheme.getVertexIdType();
        }

        // build graph config
        TwoTablesSparkGraphConfigBuilder builder = GraphConfigBuilder.forTwoTablesSpark()
                .setVertexIdType(idType)
                .setDatastore(TwoTablesDatastore.SPARK)
                .setSkipNodes(vScheme == null)
                .setSkipEdges(eScheme == null);

        if (vScheme != null) {
            vScheme.getPropertySchemes().forEach( property -> {
                builder.addVertexProperty(property.getName(), property.getType());
            });
            // The vertex side turns on label loading only when its scheme has a label; edges also
            // take their key mapping from the scheme's load-key flag.
            builder.setLoadVertexLabels(vScheme.getHasLabel());
        }
        if (eScheme != null) {
            eScheme.getPropertySchemes().forEach( property -> {
                builder.addEdgeProperty(property.getName(), property.getType());
            });
            builder.setLoadEdgeLabel(eScheme.getHasLabel());
            builder.setCreateEdgeIdMapping(eScheme.getLoadKey());
        }

        return builder;
    }

    protected TwoTablesSparkGraphConfigBuilder buildConfig(StructType vScheme, StructType eScheme) {
        if ((vScheme == null) && (eScheme == null)) {
            throw new PgxSparkRuntimeException("both of nodes scheme and edges scheme cannot be null");
        }

        TwoTablesSparkGraphConfigBuilder builder = GraphConfigBuilder.forTwoTablesSpark()
                .setDatastore(TwoTablesDatastore.SPARK);

        // Ordinal of the first vertex id type found, or -1 while none has been seen; later key
        // columns must match it. For example, an int vertex id column then a long source column
        // throws.
        int idTypeOrdinal = -1;
        if (vScheme != null) {
            StructField []fields = vScheme.fields();
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    // Names are trimmed and lowercased here, while list entries are only
                    // lowercased, so an entry with surrounding spaces never matches.
                    String loweredColName = fields[i].name().trim().toLowerCase();

                    // The id match is checked before the label match, so a column matching both
                    // lists is taken as the vertex key.
                    if (vidColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        IdType idType = TypeConvertHelper.sparkDataTypeToPgxIdType(fields[i].dataType());
                        idTypeOrdinal = idType.ordinal();
                        builder.setVertexIdType(idType);
                    } else if (vlabelColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        builder.setLoadVertexLabels(true);
                    } else {
                        builder.addNodeProperty(
                                fields[i].name(), TypeConvertHelper.sparkDataTypeToPgxPropertyType(fields[i].dataType()));
                    }
                }
            }
        }
        if (eScheme != null) {
            StructField []fields = eScheme.fields();
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    String loweredColName = fields[i].name().trim().toLowerCase();

                    // In an edge schema the "id" name turns on edge id mapping rather than naming
                    // a vertex key.
                    if (eidColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        builder.setCreateEdgeIdMapping(true);
                    } else if (svidColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        IdType idType = TypeConvertHelper.sparkDataTypeToPgxIdType(fields[i].dataType());
                        if ((idTypeOrdinal >= 0) && (idTypeOrdinal != idType.ordinal())) {
                            throw new PgxSparkRuntimeException("Vertex Id types of nodes and edges are different");
                        }
                        idTypeOrdinal = idType.ordinal();
                        builder.setVertexIdType(idType);
                    } else if (dvidColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        IdType idType = TypeConvertHelper.sparkDataTypeToPgxIdType(fields[i].dataType());
                        if ((idTypeOrdinal >= 0) && (idTypeOrdinal != idType.ordinal())) {
                            throw new PgxSparkRuntimeException("Vertex Id types of nodes and edges are different");
                        }
                        idTypeOrdinal = idType.ordinal();
                        builder.setVertexIdType(idType);
                    } else if (elabelColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        builder.setLoadEdgeLabel(true);
                    } else {
                        builder.addEdgeProperty(
                                fields[i].name(), TypeConvertHelper.sparkDataTypeToPgxPropertyType(fields[i].dataType()));
                    }
                }
            }
        }

        // Skip flags follow only whether each struct type was given, not whether it had any
        // columns.
        builder.setSkipNodes(vScheme == null)
                .setSkipEdges(eScheme == null);

        return builder;
    }

    protected <V, E> TwoTablesSparkGraphConfigBuilder buildConfig(Class<V> vertexBeanClass, JavaRDD<V> vertexRdd,
                                           Class<E> edgeBeanClass, JavaRDD<E> edgeRdd) throws IllegalClassFormatException, NoSuchMethodException {
        // Partition counts are taken from the RDDs before the bean-based builder is created, then
        // set as worker counts.
        Pair<Integer, Integer> numWorkers = adjustNumWorkers(vertexRdd, edgeRdd);
        TwoTablesSparkGraphConfigBuilder builder = buildConfig(vertexBeanClass, edgeBeanClass);
        builder.setNumSparkNodeWorkers(numWorkers.getFirst())
                .setNumSparkEdgeWorkers(numWorkers.getSecond());
        return builder;
    }

    <V, E> TwoTablesSparkGraphConfigBuilder buildConfig(Class<V> vertexBeanClass, Class<E> edgeBeanClass)
                                                        throws IllegalClassFormatException, NoSuchMethodException {

        // At least one bean class is required; the id type comes from the vertex scheme when
        // present, otherwise from the edge scheme.
        if ((vertexBeanClass == null) && (edgeBeanClass == null)) {
            throw new PgxSparkRuntimeException("both of nodes rdd and edges rdd cannot be null");
        }

        GraphTableScheme vScheme = GraphTableScheme.extractScheme(vertexBeanClass);
        GraphTableScheme eScheme = GraphTableScheme.extractScheme(edgeBeanClass);

        TwoTablesSparkGraphConfigBuilder builder = new TwoTablesSparkGraphConfigBuilder()
                .setVertexIdType(((vScheme != null) ? vScheme : eScheme).getVertexIdType())
                .setDatastore(TwoTablesDatastore.SPARK)
                .setSkipEdges(true)
                .setSkipNodes(true)
                .setLoadVertexLabels(false)
                .setLoadEdgeLabel(false);

        if (vScheme != null) {
            vScheme.getPropertySchemes().forEach(config -> {
                builder.addVertexProperty(config.getName(), config.getType());
            });
            builder.setSkipNodes(false);

            if (vScheme.getHasLabel()) {
                builder.setLoadVertexLabels(true);
            }
        }
        if (eScheme != null) {
            eScheme.getPropertySchemes().forEach( config -> {
                builder.addEdgeProperty(config.getName(), config.getType());
            });
            builder.setSkipEdges(false);

            if (eScheme.getHasLabel()) {
                builder.setLoadEdgeLabel(true);
            }
        }

        return builder;
    }

    protected Pair<Integer, Integer> adjustNumWorkers(JavaRDD<?> vertexRdd, JavaRDD<?> edgeRdd) {
        // A null RDD counts as 0 partitions; for example 8 vertex and 4 edge partitions give the
        // pair (8, 4) and a log of 12 partitions.
        int numVPartitions = (vertexRdd == null) ? 0 : vertexRdd.getNumPartitions();
        int numEPartitions = (edgeRdd == null) ? 0 : edgeRdd.getNumPartitions();
        LOG.info("Cores: {}, Partitions: {}", getSparkContext().defaultParallelism(), numVPartitions + numEPartitions);

        return new Pair<>(numVPartitions, numEPartitions);
    }

    /**
     * Fills each list with one fixed name and one default name from TableColumnNames; vertex and
     * edge ids share "id", and both label lists hold "label".
     */
    protected void initColNames() {
        vlabelColName = new ArrayList<>();
        vlabelColName.add("label");
        vlabelColName.add(TableColumnNames.getDefaultVertexLabelColName());

        elabelColName = new ArrayList<>();
        elabelColName.add("label");
        elabelColName.add(TableColumnNames.getDefaultEdgeLabelColName());

        vidColName = new ArrayList<>();
        vidColName.add("id");
        vidColName.add(TableColumnNames.getDefaultVertexKeyColName());

        eidColName = new ArrayList<>();
        eidColName.add("id");
        eidColName.add(TableColumnNames.getDefaultEdgeKeyColName());

        svidColName = new ArrayList<>();
        svidColName.add("srcid");
        svidColName.add(TableColumnNames.getDefaultToVertexKeyColName());

        dvidColName = new ArrayList<>();
        dvidColName.add("dstid");
        dvidColName.add(TableColumnNames.getDefaultFromVertexKeyColName());
    }

    /**
     * Builds the vertex table schema from a config: key column first, typed int, long or string
     * after the vertex id type, then the label column when labels are loaded, then one column per
     * vertex property in config order.
     */
    protected StructType extractVertexSchemeFromGraphConfig(TwoTablesSparkGraphConfig config) {

        boolean enableLabel = config.isVertexLabelsLoadingEnabled();
        StructType scheme;

        switch (config.getVertexIdType()) {
            case INTEGER:
                scheme = new StructType().add(TableColumnNames.getDefaultVertexKeyColName(), "int");
                break;
            case LONG:
                scheme = new StructType().add(TableColumnNames.getDefaultVertexKeyColName(), "long");
                break;
            case STRING:
                scheme = new StructType().add(TableColumnNames.getDefaultVertexKeyColName(), "string");
                break;
            default:
                // Any id type other than the three above has no Spark column type here and is
                // rejected.
                throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", config.getVertexIdType()));
        }

        if (enableLabel) {
            scheme = scheme.add(TableColumnNames.getDefaultVertexLabelColName(), "string");
        }
        for (GraphPropertyConfig prop : config.getVertexProps()) {
            // The property type's string form is passed as the Spark type name.
            scheme = scheme.add(prop.getName(), prop.getType().toString());
        }

        return scheme;
    }

    protected StructType extractEdgeSchemeFromGraphConfig(TwoTablesSparkGraphConfig config, Integer numCols) {
        // The count starts at 2 for the two endpoint columns and is raised for the key, the label
        // and each property.
        numCols = 2;
        boolean enableKey = config.isLoadEdgeKeys();
        boolean enableLabel = config.isEdgeLabelLoadingEnabled();
        StructType scheme;

        // With edge keys on, a long key column comes first; for example a long-keyed edge table
        // with a label and one property has 5 columns: key, from, to, label, property.
        if (enableKey) {
            scheme = new StructType().add(TableColumnNames.getDefaultEdgeKeyColName(), "long");
            numCols++;
        } else {
            scheme = new StructType();
        }

        // Both endpoint columns take the vertex id type, so they match the vertex key column built
        // above.
        switch (config.getVertexIdType()) {
            case INTEGER:
                scheme = scheme
                        .add(TableColumnNames.getDefaultFromVertexKeyColName(), "int")
                        .add(TableColumnNames.getDefaultToVertexKeyColName(), "int");
                break;
            case LONG:
                scheme = scheme
                        .add(TableColumnNames.getDefaultFromVertexKeyColName(), "long")
                        .add(TableColumnNames.getDefaultToVertexKeyColName(), "long");
                break;
            case STRING:
                scheme = scheme
                        .add(TableColumnNames.getDefaultFromVertexKeyColName(), "string")
                        .add(TableColumnNames.getDefaultToVertexKeyColName(), "string");
                break;
            default:
                throw new PgxSparkRuntimeException(
                          ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", config.getVertexIdType()));
        }

        // Label and properties follow the endpoint columns, in that order.
        if (enableLabel) {
            scheme = scheme.add(TableColumnNames.getDefaultEdgeLabelColName(), "string");
            numCols++;
        }
        for (GraphPropertyConfig prop : config.getEdgeProps()) {
            scheme = scheme.add(prop.getName(), prop.getType().toString());
            numCols++;
        }

        return scheme;
    }

    /**
     * Checks Spark and PGX Version compatibility. It needs to implemented by PgxSparkContext
     * This function is specific to each Spark version and needs to be implemented in pgx-spark module
     */
    protected abstract void checkVersion();
}
