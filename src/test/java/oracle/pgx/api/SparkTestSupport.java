/*
 * Creates, once when the class loads, the local Spark context, its SQL context and a graph-server
 * session that both test classes import, and offers sorted for order-free comparisons.
 */
package oracle.pgx.api;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;

/**
 * One local Spark and one session of a remote graph server for all tests.
 */
final class SparkTestSupport {
    /**
     * Two local worker threads, the driver bound to loopback, and no web UI.
     */
    static final JavaSparkContext SC = new JavaSparkContext(new SparkConf().setMaster("local[2]")
            .setAppName("test").set("spark.driver.host", "127.0.0.1").set("spark.ui.enabled", "false"));
    static final SQLContext SQL = new SQLContext(SC);
    static final PgxSession SESSION = ServerInstance.remote().createSession("test");

    static {
        SC.setLogLevel("WARN");
    }

    private SparkTestSupport() {
    }

    /**
     * Orders by string, not by number, so rows beginning with 10 sort before rows beginning with
     * 2.
     */
    static List<String> sorted(List<?> items) {
        return items.stream().map(String::valueOf).sorted().collect(Collectors.toList());
    }
}
