/*
 * Pairs a label, which SpinnerAdapter3 shows, with a value. The constructor takes the value first
 * and the label last.
 */
package com.velreria.marhabarewards;

public class SpinnerItem2 {
    private String label;
    private String value;

    public SpinnerItem2(String value, String extra, String label) {
        this.value = value;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
