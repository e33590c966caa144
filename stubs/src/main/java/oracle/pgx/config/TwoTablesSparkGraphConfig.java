/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): how a graph is laid out in
 * a vertex table and an edge table that Spark holds. Made by TwoTablesSparkGraphConfigBuilder.
 */
package oracle.pgx.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.IdType;

public class TwoTablesSparkGraphConfig implements Serializable {
    IdType vertexIdType;
    TwoTablesDatastore datastore;
    boolean skipNodes;
    boolean skipEdges;
    boolean loadVertexLabels;
    boolean loadEdgeLabel;
    boolean loadEdgeKeys;
    int numSparkNodeWorkers = 1;
    int numSparkEdgeWorkers = 1;
    final List<GraphPropertyConfig> vertexProps = new ArrayList<>();
    final List<GraphPropertyConfig> edgeProps = new ArrayList<>();

    TwoTablesSparkGraphConfig() {
    }

    public IdType getVertexIdType() {
        return vertexIdType;
    }

    public boolean isSkipNodes() {
        return skipNodes;
    }

    public boolean isSkipEdges() {
        return skipEdges;
    }

    public boolean isVertexLabelsLoadingEnabled() {
        return loadVertexLabels;
    }

    public boolean isEdgeLabelLoadingEnabled() {
        return loadEdgeLabel;
    }

    public boolean isLoadEdgeKeys() {
        return loadEdgeKeys;
    }

    public int getNumSparkNodeWorkers() {
        return numSparkNodeWorkers;
    }

    public int getNumSparkEdgeWorkers() {
        return numSparkEdgeWorkers;
    }

    public List<GraphPropertyConfig> getVertexProps() {
        return vertexProps;
    }

    public List<GraphPropertyConfig> getEdgeProps() {
        return edgeProps;
    }
}
