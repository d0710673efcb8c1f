package com.velreria.marhabarewards;

/**
 * One country of the filter and locate lists: key = ID, label = MasterTitle (the name shown) and
 * value = MasterDescription.
 */
public class CountryItem {
    private String key;
    private String label;
    private String value;

    /**
     * Values are stored as given; none is checked for null.
     */
    public CountryItem(String key, String label, String value) {
        this.key = key;
        this.label = label;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Same value as getLabel; both names are kept for callers.
     */
    public String getName() {
        return label;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
