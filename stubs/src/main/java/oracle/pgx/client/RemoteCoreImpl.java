/*
 * Stand-in for the graph server (see README, "Stand-in"). It runs in this JVM and does the server's
 * part of the table transfers. createListeners opens two loopback listeners for each side of a
 * config; every Spark task of that side connects to each of them. On a load, each connection sends
 * the table scheme and its tuples up to an end-of-table mark, which goes back; once every expected
 * connection has ended, the tuples make a graph that is kept by name. On a store, each connection
 * gets the scheme at once and, when the graph is named, its share of the graph's tuples, projected
 * onto the asked config; then it is closed.
 */
package oracle.pgx.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableScheme.Type;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.common.Pair;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.spark.table.GraphTableEot;

public class RemoteCoreImpl {
    private static final int LISTENERS_PER_SIDE = 2;
    private static final int LISTENER_TIMEOUT_MS = 120_000;

    private final Context context = new Context();
    private final Map<String, Graph> graphs = new ConcurrentHashMap<>();
    // Transfers whose listeners are open, found again by the config that the read or store names.
    private final Map<TwoTablesSparkGraphConfig, Transfer> transfers =
            Collections.synchronizedMap(new IdentityHashMap<>());

    public Context getContext() {
        return context;
    }

    /**
     * sessionId is ignored throughout this stub, so graphs and open transfers are shared by every
     * session on this core; the real client passes the session id with its requests to the server.
     */
    public PgxFuture<Pair<List<DataListener>, List<DataListener>>> createListeners(String sessionId,
            TwoTablesSparkGraphConfig config, boolean load) {
        PgxFuture<Pair<List<DataListener>, List<DataListener>>> listeners = new PgxFuture<>();
        try {
            Transfer transfer = new Transfer(config, load);
            transfers.put(config, transfer);
            listeners.complete(new Pair<>(transfer.listen(Type.VERTEX_TABLE), transfer.listen(Type.EDGE_TABLE)));
        } catch (IOException e) {
            listeners.completeExceptionally(e);
        }
        return listeners;
    }

    public PgxFuture<PgxGraph> readGraphWithProperties(String sessionId, TwoTablesSparkGraphConfig config,
            String graphName) {
        Transfer transfer = transfers.remove(config);
        return transfer.received.thenApply(done -> {
            Graph graph = new Graph(config, transfer.tuples.get(Type.VERTEX_TABLE), transfer.tuples.get(Type.EDGE_TABLE));
            graphs.put(graphName, graph);
            return graph.handle(graphName);
        });
    }

    public PgxFuture<PgxGraph> storeGraphWithProperties(String sessionId, String graphName,
            TwoTablesSparkGraphConfig config, boolean unused) {
        Transfer transfer = transfers.remove(config);
        Graph graph = graphs.get(graphName);
        if (graph == null) {
            transfer.source.completeExceptionally(new IllegalArgumentException("no graph named " + graphName));
        } else {
            transfer.source.complete(graph);
        }
        return transfer.source.thenApply(stored -> stored.handle(graphName));
    }

    private static GraphTableTuple copy(GraphTableTuple tuple) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(tuple);
        }
        return (GraphTableTuple) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    public static class Context {
        private final ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "graph-server");
            thread.setDaemon(true);
            return thread;
        });

        public ExecutorService getExecutorService() {
            return executorService;
        }
    }

    private record Graph(TwoTablesSparkGraphConfig config, List<GraphTableTuple> vertices,
                         List<GraphTableTuple> edges) {

        PgxGraph handle(String name) {
            return new PgxGraph(name, vertices.size(), edges.size());
        }

        /** The tuple with the asked label and the asked properties, by name; null where the graph has none. */
        GraphTableTuple project(Type type, GraphTableTuple tuple, TwoTablesSparkGraphConfig asked)
                throws IOException, ClassNotFoundException {
            boolean isVertex = type == Type.VERTEX_TABLE;
            List<String> names = (isVertex ? config.getVertexProps() : config.getEdgeProps()).stream()
                    .map(GraphPropertyConfig::getName).collect(Collectors.toList());
            GraphTableTuple projected = copy(tuple);
            if (!(isVertex ? asked.isVertexLabelsLoadingEnabled() : asked.isEdgeLabelLoadingEnabled())) {
                projected.setLabel(null);
            }
            projected.getProperties().clear();
            for (GraphPropertyConfig property : isVertex ? asked.getVertexProps() : asked.getEdgeProps()) {
                int at = names.indexOf(property.getName());
                projected.addProperty((at < 0 || at >= tuple.getNumProperties()) ? null : tuple.getProperties().get(at));
            }
            return projected;
        }
    }

    private final class Transfer {
        final TwoTablesSparkGraphConfig config;
        final boolean load;
        final Map<Type, List<GraphTableTuple>> tuples = new EnumMap<>(Type.class);
        // connections of a load that have not ended yet
        final AtomicInteger pending = new AtomicInteger();
        final PgxFuture<Void> received = new PgxFuture<>();
        final PgxFuture<Graph> source = new PgxFuture<>();

        Transfer(TwoTablesSparkGraphConfig config, boolean load) {
            this.config = config;
            this.load = load;
            pending.set(LISTENERS_PER_SIDE * (workers(Type.VERTEX_TABLE) + workers(Type.EDGE_TABLE)));
            if (pending.get() == 0) {
                received.complete(null);
            }
        }

        int workers(Type type) {
            if (type == Type.VERTEX_TABLE) {
                return config.isSkipNodes() ? 0 : config.getNumSparkNodeWorkers();
            }
            return config.isSkipEdges() ? 0 : config.getNumSparkEdgeWorkers();
        }

        List<DataListener> listen(Type type) throws IOException {
            tuples.put(type, Collections.synchronizedList(new ArrayList<>()));
            List<DataListener> listeners = new ArrayList<>();
            int workers = workers(type);
            AtomicInteger accepted = new AtomicInteger();
            for (int i = 0; i < LISTENERS_PER_SIDE && workers > 0; i++) {
                ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                server.setSoTimeout(LISTENER_TIMEOUT_MS);
                listeners.add(new DataListener(server.getInetAddress().getHostAddress(), server.getLocalPort(),
                        LISTENER_TIMEOUT_MS));
                context.executorService.execute(() -> accept(server, workers, type, accepted));
            }
            return listeners;
        }

        void accept(ServerSocket server, int count, Type type, AtomicInteger accepted) {
            try (ServerSocket listener = server) {
                for (int i = 0; i < count; i++) {
                    Socket socket = listener.accept();
                    int index = accepted.getAndIncrement();
                    context.executorService.execute(() -> serve(socket, type, index));
                }
            } catch (IOException e) {
                received.completeExceptionally(e);
            }
        }

        void serve(Socket socket, Type type, int index) {
            try (Socket connection = socket;
                 ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
                out.flush();
                ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
                if (load) {
                    in.readObject(); // the table scheme
                    Object item = in.readObject();
                    for (; !(item instanceof GraphTableEot); item = in.readObject()) {
                        tuples.get(type).add((GraphTableTuple) item);
                    }
                    out.writeObject(item);
                    out.flush();
                    if (pending.decrementAndGet() == 0) {
                        received.complete(null);
                    }
                } else {
                    out.writeObject(new GraphTableScheme(type, config));
                    out.flush();
                    Graph graph = source.get();
                    List<GraphTableTuple> all = (type == Type.VERTEX_TABLE) ? graph.vertices() : graph.edges();
                    int connections = LISTENERS_PER_SIDE * workers(type);
                    for (int i = index; i < all.size(); i += connections) {
                        out.writeObject(graph.project(type, all.get(i), config));
                        out.reset();
                    }
                }
            } catch (Exception e) {
                received.completeExceptionally(e);
            }
        }
    }
}
