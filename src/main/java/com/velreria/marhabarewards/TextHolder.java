/*
 * Holds one string, set in the constructor and read back through getText.
 */
package com.velreria.marhabarewards;

public class TextHolder {
    private String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
