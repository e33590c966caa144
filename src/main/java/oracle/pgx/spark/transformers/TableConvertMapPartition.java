/*
 * Turns a partition of graph table tuples into instances of a bean class, one bean per tuple. The
 * scheme is read from the bean class once, in the constructor. Each call then looks up the bean's
 * setters, splits off the label setter when the scheme has a label, finds an optional factory
 * method, and lets each tuple build its own bean from them.
 */
package oracle.pgx.spark.transformers;

import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function2;

public class TableConvertMapPartition<TupleType extends GraphTableTuple, RowType>
        implements Function2<Integer, Iterator<TupleType>, Iterator<RowType>> {
    private static final Logger LOG = LogManager.getLogger(TableConvertMapPartition.class);

    private final Class<RowType> beanClass;
    private final GraphTableScheme scheme;
    /**
     * Optional object whose "newInstance" method creates the beans; null means no factory method
     * is looked up.
     */
    private final Object rowFactory;

    public TableConvertMapPartition(Class<RowType> beanClass, Object rowFactory) {
        try {
            this.beanClass = beanClass;
            // The checked errors from reading the scheme are rethrown as the unchecked runtime
            // exception, so a bad bean class fails at construction.
            this.scheme = GraphTableScheme.extractScheme(beanClass);
            this.rowFactory = rowFactory;

        } catch (IllegalClassFormatException | NoSuchMethodException e) {
            throw new PgxSparkRuntimeException(e.getMessage(), e);
        }
    }

    public TableConvertMapPartition(Class<RowType> beanClass) {
        this(beanClass, null);
    }

    @Override
    public Iterator<RowType> call(Integer index, Iterator<TupleType> rows) {

        List<RowType> beans = new ArrayList<>();
        if (beanClass == null) {
            // No bean class: this side was skipped, so it has no rows to convert.
            return beans.iterator();
        }
        try {
            Method setLabel = null;
            // The setters are looked up once per partition and reused for every tuple.
            Method[] setMethods = GraphTableScheme.extractSetFunctions(beanClass, scheme);

            if (scheme.getHasLabel()) {
                String labelColName = scheme.getLabelColName();

                // The setter name lowercases the first letter of the label column, so a label
                // column "Type" looks for "settype"; the label column name must not be empty.
                Method[] functions = GraphTableScheme.extractFunctions(beanClass, scheme,
                        "set" + labelColName.substring(0, 1).toLowerCase() + labelColName.substring(1));
                if (functions.length == 0) {
                    throw new IllegalAccessError("no bean class for label is found");
                }

                final Method foundMethod = functions[0];
                // The label setter is taken out of the ordinary setters and passed on its own as
                // setLabel.
                setMethods = Arrays.stream(setMethods).filter(it -> it != foundMethod).toArray(Method[]::new);

                setLabel = foundMethod;

            }

            Method newInstanceMethod = null;
            if (rowFactory != null) {
                // Takes the first declared method whose name contains "newInstance"; if there is
                // none, get() throws, and the catch below turns it into a runtime exception.
                newInstanceMethod = Arrays.stream(rowFactory.getClass().getDeclaredMethods())
                        .filter(m -> m.getName().contains("newInstance")).findFirst().get();
            }

            while (rows.hasNext()) {

                TupleType tuple = rows.next();

                // Each tuple builds its bean from the factory, the setters, the label setter and
                // the scheme.
                beans.add(tuple.getRow(beanClass, rowFactory, newInstanceMethod,
                        setMethods, setLabel, scheme));
            }
        } catch (Throwable e) {
            // Any failure, including a missing label setter, fails the task, so no row is lost
            // silently.
            LOG.error(e.getMessage(), e);
            throw new PgxSparkRuntimeException(e.getMessage(), e);
        }

        return beans.iterator();
    }
}
