package oracle.pgx.api.exceptions;

/**
 * Thrown when a graph cannot be moved between Spark and the graph server.
 */
public class PgxSparkRuntimeException extends RuntimeException {

    public PgxSparkRuntimeException(String message) {
        super(message);
    }

    public PgxSparkRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
