/*
 * Holds one fixed label that SpinnerAdapter shows as a spinner row.
 */
package com.velreria.marhabarewards;

public class SpinnerItem {
    private String label;

    public SpinnerItem(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }


}
