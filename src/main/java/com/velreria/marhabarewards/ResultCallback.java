package com.velreria.marhabarewards;

public interface ResultCallback {
    void onResult(String result);
}
