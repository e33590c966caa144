/*
 * Tests reading bean-typed RDDs and Datasets into graphs and writing graphs back. The cases cover
 * edge-only graphs, row factories, rows that fail inside Spark tasks, and building table schemes
 * from getters. All tests share the Spark and SQL contexts and the remote session of
 * SparkTestSupport, and each test loads graphs under its own names.
 */
package oracle.pgx.api;

import static oracle.pgx.api.SparkTestSupport.SC;
import static oracle.pgx.api.SparkTestSupport.SESSION;
import static oracle.pgx.api.SparkTestSupport.SQL;
import static oracle.pgx.api.SparkTestSupport.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.lang.instrument.IllegalClassFormatException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import oracle.pgx.api.spark1.PgxSparkContext;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.junit.Test;

public class BeanJobsTest {
    /**
     * Three vertices with ids 1 to 3 and two labels, so every edge endpoint below exists.
     */
    private static final List<Person> PEOPLE = Arrays.asList(new Person(1, "person", "Alice", 31),
            new Person(2, "person", "Bob", 27), new Person(3, "robot", "R2", 40));
    /**
     * Three edges forming the cycle 1→2→3→1, with two labels.
     */
    private static final List<Knows> KNOWS = Arrays.asList(new Knows(1, 2, "knows", 0.5),
            new Knows(2, 3, "owns", 1.5), new Knows(3, 1, "knows", 2.5));

    private final PgxSparkContext context = new PgxSparkContext(SC, SESSION);

    @Test
    public void beanRddsLoadAGraph() throws Exception {
        PgxGraph graph = context.read(Person.class, SC.parallelize(PEOPLE, 2), Knows.class, SC.parallelize(KNOWS, 2),
                "beans");
        assertEquals(3, graph.getNumVertices());
        assertEquals(3, graph.getNumEdges());

        // Passing null for the vertex class and RDD loads only the edges, so the graph has zero
        // vertices.
        PgxGraph edgesOnly = context.read(null, null, Knows.class, SC.parallelize(KNOWS, 2), "beanEdges");
        assertEquals(0, edgesOnly.getNumVertices());
        assertEquals(3, edgesOnly.getNumEdges());

        // With a null vertex class the vertex RDD comes back empty.
        Pair<JavaRDD<Person>, JavaRDD<Knows>> edgeRdds = context.writeToJavaRdds(null, Knows.class, "beanEdges");
        assertEquals(0, edgeRdds.getFirst().count());
        assertEquals(sorted(KNOWS), sorted(edgeRdds.getSecond().collect()));
    }

    @Test
    public void rowsThatFailFailTheJob() throws Exception {
        // The second row makes getAge unbox null, which fails inside the Spark task; the read
        // reports this as ExecutionException.
        List<MaybeAged> rows = Arrays.asList(new MaybeAged(31), new MaybeAged(null));
        assertThrows(ExecutionException.class, () -> context.read(MaybeAged.class, SC.parallelize(rows, 1), null, null,
                "unaged"));

        // Writing Persons through a factory that builds Knows fails the cast in
        // GraphTableTuple.getRow. That happens only when collect runs the job, so the failure
        // surfaces there as SparkException.
        context.read(Person.class, SC.parallelize(PEOPLE, 2), Knows.class, SC.parallelize(KNOWS, 2), "wrongFactory");
        JavaRDD<Person> people = context.writeToJavaRdds(Person.class, new KnowsFactory(), Knows.class, null,
                "wrongFactory").getFirst();
        assertThrows(SparkException.class, people::collect);
    }

    @Test
    public void beanRddsRoundTripWithAndWithoutRowFactories() throws Exception {
        context.read(Person.class, SC.parallelize(PEOPLE, 2), Knows.class, SC.parallelize(KNOWS, 2), "beanTrip");

        // Without factories, each bean comes from the class's no-argument constructor.
        Pair<JavaRDD<Person>, JavaRDD<Knows>> rdds = context.writeToJavaRdds(Person.class, Knows.class, "beanTrip");
        assertEquals(sorted(PEOPLE), sorted(rdds.getFirst().collect()));
        assertEquals(sorted(KNOWS), sorted(rdds.getSecond().collect()));

        rdds = context.writeToJavaRdds(Person.class, new PersonFactory(), Knows.class, new KnowsFactory(), "beanTrip");
        List<Person> people = rdds.getFirst().collect();
        assertEquals(sorted(PEOPLE), sorted(people));
        assertEquals(sorted(KNOWS), sorted(rdds.getSecond().collect()));
        // Checks that every vertex bean came from PersonFactory.newInstance.
        assertTrue(people.stream().allMatch(person -> person instanceof FactoryPerson));
    }

    @Test
    public void beanDatasetsRoundTrip() throws Exception {
        context.read(Person.class, SQL.createDataset(PEOPLE, Encoders.bean(Person.class)),
                Knows.class, SQL.createDataset(KNOWS, Encoders.bean(Knows.class)), "datasets");

        // The async variant returns a future, and get blocks until both Datasets are ready.
        Pair<Dataset<Person>, Dataset<Knows>> datasets = context.writeToDatasetsAsync(Person.class, Knows.class,
                "datasets").get();
        assertEquals(sorted(PEOPLE), sorted(datasets.getFirst().collectAsList()));
        assertEquals(sorted(KNOWS), sorted(datasets.getSecond().collectAsList()));
    }

    @Test
    public void beanGettersMakeTheTableScheme() throws Exception {
        // Person's getters give a vertex table with long ids and a label, and its remaining
        // getters become the properties sorted by name.
        GraphTableScheme vertex = GraphTableScheme.extractScheme(Person.class);
        assertEquals(GraphTableScheme.Type.VERTEX_TABLE, vertex.getTableType());
        assertEquals(IdType.LONG, vertex.getVertexIdType());
        assertTrue(vertex.getHasLabel());
        assertEquals(Arrays.asList("age:int", "name:string"), properties(vertex));

        // from and to make an edge table, and the String getFrom sets the id type to STRING. getId
        // becomes the edge key and isActive the only property.
        GraphTableScheme edge = GraphTableScheme.extractScheme(KeyedEdge.class);
        assertEquals(GraphTableScheme.Type.EDGE_TABLE, edge.getTableType());
        assertEquals(IdType.STRING, edge.getVertexIdType());
        assertTrue(edge.getLoadKey());
        assertEquals(Arrays.asList("active:boolean"), properties(edge));

        // Nameless has neither an id getter nor from and to getters.
        assertThrows(IllegalClassFormatException.class, () -> GraphTableScheme.extractScheme(Nameless.class));
    }

    /**
     * Formats each property as name:type; the expected strings rely on PropertyType's toString,
     * for example age:int.
     */
    private static List<String> properties(GraphTableScheme scheme) {
        return scheme.getPropertySchemes().stream().map(p -> p.getName() + ":" + p.getType())
                .collect(Collectors.toList());
    }

    public static class FactoryPerson extends Person {
    }

    public static class PersonFactory implements Serializable {
        public Person newInstance() {
            return new FactoryPerson();
        }
    }

    public static class KnowsFactory implements Serializable {
        public Knows newInstance() {
            return new Knows();
        }
    }

    public static class KeyedEdge {
        public long getId() {
            return 0;
        }

        public String getFrom() {
            return null;
        }

        public String getTo() {
            return null;
        }

        /**
         * Returns primitive boolean, so extractScheme counts it as the getter of property
         * "active".
         */
        public boolean isActive() {
            return true;
        }
    }

    /** A vertex bean whose int getter unboxes an age that may be missing. */
    public static class MaybeAged implements Serializable {
        private final Integer age;

        MaybeAged(Integer age) {
            this.age = age;
        }

        public long getId() {
            return 1;
        }

        /**
         * Throws NullPointerException when age is null.
         */
        public int getAge() {
            return age;
        }
    }

    /**
     * Its only getter is getName.
     */
    public static class Nameless {
        public String getName() {
            return null;
        }
    }
}
