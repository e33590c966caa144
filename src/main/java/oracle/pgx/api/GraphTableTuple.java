package oracle.pgx.api;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import oracle.pgx.config.GraphPropertyConfig;

/**
 * One row of a vertex or an edge table: its keys, an optional label and the property values in
 * the order of the table scheme.
 */
public abstract class GraphTableTuple implements Serializable {
    private String label;
    private final List<Serializable> properties = new ArrayList<>();

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the property values; changes to the list change the tuple
     */
    public List<Serializable> getProperties() {
        return properties;
    }

    public int getNumProperties() {
        return properties.size();
    }

    public void addProperty(Object value) {
        properties.add((Serializable) value);
    }

    /**
     * Sets the key columns from the first values.
     *
     * @return the number of key columns
     */
    abstract int setKeys(Object[] values, GraphTableScheme scheme);

    /**
     * @return the values of the key columns, in column order
     */
    abstract List<Object> getKeys(GraphTableScheme scheme);

    /**
     * Sets this tuple from one text row whose columns follow the scheme. A column that the row
     * lacks gives null.
     */
    public void set(String[] columns, GraphTableScheme scheme) {
        List<GraphPropertyConfig> types = scheme.columns();
        Object[] values = new Object[types.size()];
        for (int i = 0; (i < values.length) && (i < columns.length); i++) {
            values[i] = parse(columns[i], types.get(i));
        }
        setColumns(values, scheme);
    }

    private void setColumns(Object[] values, GraphTableScheme scheme) {
        int column = setKeys(values, scheme);
        if (scheme.getHasLabel()) {
            label = (String) values[column++];
        }
        for (; column < values.length; column++) {
            addProperty(values[column]);
        }
    }

    private static Object parse(String text, GraphPropertyConfig column) {
        switch (column.getType()) {
            case INTEGER:
                return Integer.valueOf(text);
            case LONG:
                return Long.valueOf(text);
            case FLOAT:
                return Float.valueOf(text);
            case DOUBLE:
                return Double.valueOf(text);
            case BOOLEAN:
                return Boolean.valueOf(text);
            case DATE:
                return java.sql.Date.valueOf(text);
            default:
                return text;
        }
    }

    /**
     * Makes the tuple of a bean through the getters of every scheme column.
     */
    public static GraphTableTuple getTuple(Object bean, Method[] getters, GraphTableScheme scheme)
            throws ReflectiveOperationException {
        GraphTableTuple tuple = (scheme.getTableType() == GraphTableScheme.Type.VERTEX_TABLE)
                ? new GraphVertexTableTuple() : new GraphEdgeTableTuple();
        Object[] values = new Object[getters.length];
        for (int i = 0; i < getters.length; i++) {
            values[i] = getters[i].invoke(bean);
        }
        tuple.setColumns(values, scheme);
        return tuple;
    }

    /**
     * Makes a bean of this tuple, from the row factory's newInstance method when there is a row
     * factory. The setters take the key columns, then the properties; the label setter the label.
     */
    public <T> T getRow(Class<T> beanClass, Object rowFactory, Method newInstanceMethod, Method[] setters,
                        Method labelSetter, GraphTableScheme scheme) throws ReflectiveOperationException {
        T row = beanClass.cast((rowFactory == null) ? beanClass.getConstructor().newInstance()
                : newInstanceMethod.invoke(rowFactory));
        List<Object> values = getKeys(scheme);
        values.addAll(properties);
        for (int i = 0; i < setters.length; i++) {
            if (values.get(i) != null) {
                setters[i].invoke(row, values.get(i));
            }
        }
        if ((labelSetter != null) && (label != null)) {
            labelSetter.invoke(row, label);
        }
        return row;
    }
}
