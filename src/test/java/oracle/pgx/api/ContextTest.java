/*
 * Checks both context classes, the one in this package and the one in spark1. Built from either
 * the Java Spark context or the SQL context with a remote session, each must report the same Spark
 * version, session and underlying SparkContext. Both must refuse a session from an embedded server
 * instance with IllegalArgumentException.
 */
package oracle.pgx.api;

import static oracle.pgx.api.SparkTestSupport.SC;
import static oracle.pgx.api.SparkTestSupport.SESSION;
import static oracle.pgx.api.SparkTestSupport.SQL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class ContextTest {

    @Test
    public void bothContextsTakeARemoteSessionFromEitherSparkContext() {
        // Four contexts: each of the two classes, built once from the Java Spark context and once
        // from the SQL context.
        for (PgxSparkContextBase context : Arrays.asList(new PgxSparkContext(SC, SESSION),
                new PgxSparkContext(SQL, SESSION), new oracle.pgx.api.spark1.PgxSparkContext(SC, SESSION),
                new oracle.pgx.api.spark1.PgxSparkContext(SQL, SESSION))) {
            assertEquals(SC.version(), context.getSparkVersion());
            assertSame(SESSION, context.getPgxSession());
            // Compares the underlying SparkContext, so a different wrapper around the same context
            // still passes.
            assertSame(SC.sc(), context.getSparkContext().sc());
        }
        // Given an SQL context, the spark1 context hands back that same object.
        assertSame(SQL, new oracle.pgx.api.spark1.PgxSparkContext(SQL, SESSION).getSparkSqlContext());
    }

    @Test
    public void embeddedSessionsAreRefused() {
        // An embedded instance makes a local session, which both constructors must refuse.
        PgxSession embedded = ServerInstance.embedded().createSession("embedded");
        assertThrows(IllegalArgumentException.class, () -> new PgxSparkContext(SC, embedded));
        assertThrows(IllegalArgumentException.class, () -> new oracle.pgx.api.spark1.PgxSparkContext(SQL, embedded));
    }
}
