/*
 * Maps Spark SQL column types to the graph's id and property types by comparing them with the
 * DataTypes singletons. Any type not listed throws PgxSparkRuntimeException.
 */
package oracle.pgx.spark.transformers;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;

/**
 * Maps Spark SQL column types to the graph's id and property types.
 */
public final class TypeConvertHelper {

    private TypeConvertHelper() {
    }

    /**
     * Only integer, long and string columns can hold vertex ids; DoubleType, for example, throws.
     */
    public static IdType sparkDataTypeToPgxIdType(DataType type) {
        if (DataTypes.IntegerType.equals(type)) {
            return IdType.INTEGER;
        } else if (DataTypes.LongType.equals(type)) {
            return IdType.LONG;
        } else if (DataTypes.StringType.equals(type)) {
            return IdType.STRING;
        }
        throw new PgxSparkRuntimeException("unsupported id type: " + type);
    }

    /**
     * Accepts the same seven types that GraphTableScheme maps from Java classes; short, byte,
     * timestamp, decimal and nested types throw.
     */
    public static PropertyType sparkDataTypeToPgxPropertyType(DataType type) {
        if (DataTypes.IntegerType.equals(type)) {
            return PropertyType.INTEGER;
        } else if (DataTypes.LongType.equals(type)) {
            return PropertyType.LONG;
        } else if (DataTypes.FloatType.equals(type)) {
            return PropertyType.FLOAT;
        } else if (DataTypes.DoubleType.equals(type)) {
            return PropertyType.DOUBLE;
        } else if (DataTypes.BooleanType.equals(type)) {
            return PropertyType.BOOLEAN;
        } else if (DataTypes.StringType.equals(type)) {
            return PropertyType.STRING;
        } else if (DataTypes.DateType.equals(type)) {
            return PropertyType.DATE;
        }
        throw new PgxSparkRuntimeException("unsupported property type: " + type);
    }
}
