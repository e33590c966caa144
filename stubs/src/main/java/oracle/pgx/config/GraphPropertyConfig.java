/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): a property's name and type.
 */
package oracle.pgx.config;

import java.io.Serializable;

import oracle.pgx.common.types.PropertyType;

public class GraphPropertyConfig implements Serializable {
    private final String name;
    private final PropertyType type;

    public GraphPropertyConfig(String name, PropertyType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }
}
