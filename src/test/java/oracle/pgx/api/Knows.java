/*
 * Holds one edge as a serializable bean of source key, destination key, label and weight, with a
 * public no-argument constructor and a getter and setter for each field. toString joins the four
 * values with commas, for example 1,2,knows,0.5.
 */
package oracle.pgx.api;

import java.io.Serializable;

/**
 * An edge bean: source and destination keys, label and a property.
 */
public class Knows implements Serializable {
    private long from;
    private long to;
    private String label;
    private double weight;

    public Knows() {
    }

    /**
     * Package-private, so only code in oracle.pgx.api can fill every field at once; other code
     * uses the setters.
     */
    Knows(long from, long to, String label, double weight) {
        this.from = from;
        this.to = to;
        this.label = label;
        this.weight = weight;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getTo() {
        return to;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return from + "," + to + "," + label + "," + weight;
    }
}
