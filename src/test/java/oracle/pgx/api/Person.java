/*
 * Holds one vertex as a serializable bean of key, label, name and age, with a public no-argument
 * constructor and a getter and setter for each field. toString joins the four values with commas,
 * for example 1,person,Alice,30.
 */
package oracle.pgx.api;

import java.io.Serializable;

/**
 * A vertex bean: key, label and two properties.
 */
public class Person implements Serializable {
    private long id;
    private String label;
    private String name;
    private int age;

    public Person() {
    }

    /**
     * Package-private like the edge bean's constructor, so only code in this package fills all
     * fields at once.
     */
    Person(long id, String label, String name, int age) {
        this.id = id;
        this.label = label;
        this.name = name;
        this.age = age;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public String toString() {
        return id + "," + label + "," + name + "," + age;
    }
}
