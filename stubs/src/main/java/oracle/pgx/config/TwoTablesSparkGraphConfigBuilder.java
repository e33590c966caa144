/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): builds a
 * TwoTablesSparkGraphConfig; every setter returns the builder.
 */
package oracle.pgx.config;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Every setter writes straight into the one config held here, and build returns that same object,
 * so setter calls after build still change it.
 */
public class TwoTablesSparkGraphConfigBuilder {
    private final TwoTablesSparkGraphConfig config = new TwoTablesSparkGraphConfig();

    public TwoTablesSparkGraphConfigBuilder setVertexIdType(IdType vertexIdType) {
        config.vertexIdType = vertexIdType;
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder setDatastore(TwoTablesDatastore datastore) {
        config.datastore = datastore;
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder setSkipNodes(boolean skipNodes) {
        config.skipNodes = skipNodes;
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder setSkipEdges(boolean skipEdges) {
        config.skipEdges = skipEdges;
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder setLoadVertexLabels(boolean loadVertexLabels) {
        config.loadVertexLabels = loadVertexLabels;
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder setLoadEdgeLabel(boolean loadEdgeLabel) {
        config.loadEdgeLabel = loadEdgeLabel;
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder setCreateEdgeIdMapping(boolean createEdgeIdMapping) {
        config.loadEdgeKeys = createEdgeIdMapping;
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder setNumSparkNodeWorkers(int numSparkNodeWorkers) {
        config.numSparkNodeWorkers = numSparkNodeWorkers;
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder setNumSparkEdgeWorkers(int numSparkEdgeWorkers) {
        config.numSparkEdgeWorkers = numSparkEdgeWorkers;
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder addVertexProperty(String name, PropertyType type) {
        config.vertexProps.add(new GraphPropertyConfig(name, type));
        return this;
    }

    public TwoTablesSparkGraphConfigBuilder addNodeProperty(String name, PropertyType type) {
        return addVertexProperty(name, type);
    }

    public TwoTablesSparkGraphConfigBuilder addEdgeProperty(String name, PropertyType type) {
        config.edgeProps.add(new GraphPropertyConfig(name, type));
        return this;
    }

    public TwoTablesSparkGraphConfig build() {
        return config;
    }
}
