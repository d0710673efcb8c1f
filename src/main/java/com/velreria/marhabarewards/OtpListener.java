/*
 * Callback interface that hands one String result to its implementer.
 */
package com.velreria.marhabarewards;

public interface OtpListener {
    void onResult(String result);
}
