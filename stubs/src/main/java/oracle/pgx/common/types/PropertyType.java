/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): the types of properties.
 * toString() gives the Spark SQL type name, which StructType.add(String, String) parses.
 */
package oracle.pgx.common.types;

public enum PropertyType {
    INTEGER("int"), LONG("long"), FLOAT("float"), DOUBLE("double"), BOOLEAN("boolean"), STRING("string"),
    DATE("date");

    private final String sparkTypeName;

    PropertyType(String sparkTypeName) {
        this.sparkTypeName = sparkTypeName;
    }

    @Override
    public String toString() {
        return sparkTypeName;
    }
}
