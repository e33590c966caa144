/*
 * Describes the column layout of a vertex or edge table. The layout is built either from a
 * TwoTablesSparkGraphConfig or by reflecting over the public getters of a bean class. columns()
 * gives the ordered name and type list that the getter and setter lookups and the tuples' setKeys
 * and getKeys all follow, so these must agree. Public methods are cached per class in a shared
 * concurrent map. The scheme is Serializable because PgxConnection writes it to an object stream.
 */
package oracle.pgx.api;

import java.beans.Introspector;
import java.io.Serializable;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

/**
 * The columns of a vertex or an edge table, in order: the vertex key, or the optional edge key
 * and the from and to vertex keys; then the optional label; then the properties.
 */
public class GraphTableScheme implements Serializable {

    public enum Type {
        VERTEX_TABLE, EDGE_TABLE
    }

    /**
     * Filled once by the static block below and only read after that. Primitives and their
     * wrappers map to the same property type.
     */
    private static final Map<Class<?>, PropertyType> JAVA_TYPES = new HashMap<>();

    static {
        JAVA_TYPES.put(int.class, PropertyType.INTEGER);
        JAVA_TYPES.put(Integer.class, PropertyType.INTEGER);
        JAVA_TYPES.put(long.class, PropertyType.LONG);
        JAVA_TYPES.put(Long.class, PropertyType.LONG);
        JAVA_TYPES.put(float.class, PropertyType.FLOAT);
        JAVA_TYPES.put(Float.class, PropertyType.FLOAT);
        JAVA_TYPES.put(double.class, PropertyType.DOUBLE);
        JAVA_TYPES.put(Double.class, PropertyType.DOUBLE);
        JAVA_TYPES.put(boolean.class, PropertyType.BOOLEAN);
        JAVA_TYPES.put(Boolean.class, PropertyType.BOOLEAN);
        JAVA_TYPES.put(String.class, PropertyType.STRING);
        JAVA_TYPES.put(Date.class, PropertyType.DATE);
    }

    // One array of public methods per bean class, so that every lookup hands out the same Method
    // objects.
    private static final Map<Class<?>, Method[]> PUBLIC_METHODS = new ConcurrentHashMap<>();

    private final Type tableType;
    private final IdType vertexIdType;
    private final boolean hasLabel;
    /**
     * True only for edge tables: the config constructor forces it false for vertex tables, and
     * extractScheme removes the id getter as the vertex key before it looks for an edge key.
     */
    private final boolean loadKey;
    private final List<GraphPropertyConfig> propertySchemes;

    /**
     * Takes the labels and properties of the vertex or edge side of the config, depending on the
     * table type.
     */
    public GraphTableScheme(Type tableType, TwoTablesSparkGraphConfig config) {
        this(tableType, config.getVertexIdType(),
                (tableType == Type.VERTEX_TABLE) ? config.isVertexLabelsLoadingEnabled()
                        : config.isEdgeLabelLoadingEnabled(),
                (tableType == Type.EDGE_TABLE) && config.isLoadEdgeKeys(),
                (tableType == Type.VERTEX_TABLE) ? config.getVertexProps() : config.getEdgeProps());
    }

    private GraphTableScheme(Type tableType, IdType vertexIdType, boolean hasLabel, boolean loadKey,
                             List<GraphPropertyConfig> propertySchemes) {
        this.tableType = tableType;
        this.vertexIdType = vertexIdType;
        this.hasLabel = hasLabel;
        this.loadKey = loadKey;
        // Copies the list, so later changes to the caller's list leave this scheme unchanged.
        this.propertySchemes = new ArrayList<>(propertySchemes);
    }

    public Type getTableType() {
        return tableType;
    }

    public IdType getVertexIdType() {
        return vertexIdType;
    }

    public boolean getHasLabel() {
        return hasLabel;
    }

    public boolean getLoadKey() {
        return loadKey;
    }

    public String getLabelColName() {
        return (tableType == Type.VERTEX_TABLE) ? TableColumnNames.getDefaultVertexLabelColName()
                : TableColumnNames.getDefaultEdgeLabelColName();
    }

    public List<GraphPropertyConfig> getPropertySchemes() {
        return propertySchemes;
    }

    /**
     * Every column with its name and type, in column order.
     */
    List<GraphPropertyConfig> columns() {
        // For a labeled vertex table with properties age and name this gives id, label, age, name;
        // for a keyed edge table it gives id (LONG), from, to, an optional label, then the
        // properties.
        List<GraphPropertyConfig> columns = new ArrayList<>();
        // Relies on the IdType constant having a PropertyType constant of the same name; for
        // example, IdType.LONG becomes PropertyType.LONG. Enum valueOf throws
        // IllegalArgumentException when no such name exists.
        PropertyType idType = PropertyType.valueOf(vertexIdType.name());
        if (tableType == Type.VERTEX_TABLE) {
            columns.add(new GraphPropertyConfig(TableColumnNames.getDefaultVertexKeyColName(), idType));
        } else {
            if (loadKey) {
                columns.add(new GraphPropertyConfig(TableColumnNames.getDefaultEdgeKeyColName(), PropertyType.LONG));
            }
            columns.add(new GraphPropertyConfig(TableColumnNames.getDefaultFromVertexKeyColName(), idType));
            columns.add(new GraphPropertyConfig(TableColumnNames.getDefaultToVertexKeyColName(), idType));
        }
        if (hasLabel) {
            columns.add(new GraphPropertyConfig(getLabelColName(), PropertyType.STRING));
        }
        columns.addAll(propertySchemes);
        return columns;
    }

    /**
     * Reads the table scheme of a bean class from its public getters: from and to make an edge
     * table, else id a vertex table. The id or from getter gives the vertex id type, label the
     * label, id on an edge the key, and every other getter a property, sorted by name.
     *
     * @return null for a null class
     */
    public static GraphTableScheme extractScheme(Class<?> beanClass)
            throws IllegalClassFormatException, NoSuchMethodException {
        if (beanClass == null) {
            return null;
        }
        // TreeMap keeps the names sorted, so the properties come out in alphabetical order, for
        // example age before name.
        Map<String, Class<?>> getters = new TreeMap<>();
        for (Method method : publicMethods(beanClass)) {
            String name = method.getName();
            // Skips methods with parameters, static methods and methods declared by Object, so
            // getClass never turns into a "class" property that the type mapping would reject.
            if ((method.getParameterCount() != 0) || Modifier.isStatic(method.getModifiers())
                    || (method.getDeclaringClass() == Object.class)) {
                continue;
            }
            if (name.startsWith("get") && (name.length() > 3)) {
                // Introspector.decapitalize turns "getAge" into "age" but leaves "getURL" as
                // "URL", because the first two letters are both upper case.
                getters.put(Introspector.decapitalize(name.substring(3)), method.getReturnType());
            } else if (name.startsWith("is") && (name.length() > 2) && (method.getReturnType() == boolean.class)) {
                getters.put(Introspector.decapitalize(name.substring(2)), method.getReturnType());
            }
        }

        String from = TableColumnNames.getDefaultFromVertexKeyColName();
        String to = TableColumnNames.getDefaultToVertexKeyColName();
        Type type;
        Class<?> vertexKey;
        // Having both from and to makes an edge table even if an id getter also exists; that id
        // getter then becomes the edge key.
        if (getters.containsKey(from) && getters.containsKey(to)) {
            type = Type.EDGE_TABLE;
            // The vertex id type comes from the from getter only; the return type of to is dropped
            // without a check.
            vertexKey = getters.remove(from);
            getters.remove(to);
        } else if (getters.containsKey(TableColumnNames.getDefaultVertexKeyColName())) {
            type = Type.VERTEX_TABLE;
            vertexKey = getters.remove(TableColumnNames.getDefaultVertexKeyColName());
        } else {
            throw new IllegalClassFormatException(beanClass.getName() + " has neither an id getter nor from and to getters");
        }
        // For a vertex table the id getter is already gone, so this is false; the key type is not
        // checked here, and columns() treats the key as LONG.
        boolean loadKey = getters.remove(TableColumnNames.getDefaultEdgeKeyColName()) != null;
        // The label getter is removed for both table types, and its return type is not checked.
        boolean hasLabel = getters.remove(TableColumnNames.getDefaultVertexLabelColName()) != null;

        List<GraphPropertyConfig> properties = new ArrayList<>();
        for (Map.Entry<String, Class<?>> getter : getters.entrySet()) {
            properties.add(new GraphPropertyConfig(getter.getKey(), javaTypeToPropertyType(beanClass, getter.getValue())));
        }
        // Runs after the property mapping, so an unsupported property type is reported before an
        // unsupported id type. A long getId gives LONG.
        PropertyType idType = javaTypeToPropertyType(beanClass, vertexKey);
        if ((idType != PropertyType.INTEGER) && (idType != PropertyType.LONG) && (idType != PropertyType.STRING)) {
            throw new IllegalClassFormatException(beanClass.getName() + ": unsupported vertex key type " + vertexKey);
        }
        // Only INTEGER, LONG and STRING reach this point, and IdType has constants with those
        // names.
        return new GraphTableScheme(type, IdType.valueOf(idType.name()), hasLabel, loadKey, properties);
    }

    /**
     * @return the getter of every column, in column order
     */
    public static Method[] extractGetFunctions(Class<?> beanClass, GraphTableScheme scheme)
            throws NoSuchMethodException, IllegalClassFormatException {
        // Tries "get" plus the column name and then "is" plus the name, ignoring case, so column
        // "from" finds getFrom. The order follows columns(), which GraphTableTuple.getTuple
        // expects.
        List<Method> getters = new ArrayList<>();
        for (GraphPropertyConfig column : scheme.columns()) {
            getters.add(findMethod(beanClass, 0, "get" + column.getName(), "is" + column.getName()));
        }
        return getters.toArray(new Method[0]);
    }

    /**
     * @return the setter of every column, in column order
     */
    public static Method[] extractSetFunctions(Class<?> beanClass, GraphTableScheme scheme)
            throws NoSuchMethodException {
        // Takes the first one-parameter method whose name matches, in the order of the cached
        // method array.
        List<Method> setters = new ArrayList<>();
        for (GraphPropertyConfig column : scheme.columns()) {
            setters.add(findMethod(beanClass, 1, "set" + column.getName()));
        }
        return setters.toArray(new Method[0]);
    }

    /**
     * @return the public methods of that name, case ignored
     */
    public static Method[] extractFunctions(Class<?> beanClass, GraphTableScheme scheme, String name) {
        // Filters the cached array and returns an empty array when no method matches.
        return Arrays.stream(publicMethods(beanClass)).filter(it -> it.getName().equalsIgnoreCase(name))
                .toArray(Method[]::new);
    }

    private static Method findMethod(Class<?> beanClass, int numParameters, String... names)
            throws NoSuchMethodException {
        // Names are tried in the order given, so a get method is found before an is method; the
        // exception reports only the first name.
        for (String name : names) {
            for (Method method : extractFunctions(beanClass, null, name)) {
                if (method.getParameterCount() == numParameters) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(beanClass.getName() + "." + names[0]);
    }

    private static Method[] publicMethods(Class<?> beanClass) {
        // The first call for a class stores the array from getMethods, and later calls reuse it.
        return PUBLIC_METHODS.computeIfAbsent(beanClass, Class::getMethods);
    }

    private static PropertyType javaTypeToPropertyType(Class<?> beanClass, Class<?> type)
            throws IllegalClassFormatException {
        // Walks up the superclasses, so java.sql.Date maps through java.util.Date to DATE.
        // Interfaces are not checked, and a primitive has no superclass, so it is looked up once.
        for (Class<?> known = type; known != null; known = known.getSuperclass()) {
            if (JAVA_TYPES.containsKey(known)) {
                return JAVA_TYPES.get(known);
            }
        }
        throw new IllegalClassFormatException(beanClass.getName() + ": unsupported type " + type);
    }
}
