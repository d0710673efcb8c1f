package com.velreria.marhabarewards.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import c.a.a.m;
import c.a.a.n;
import c.a.a.v.k;

/**
 * Process-wide holder for the single request queue.
 */
@SuppressLint("StaticFieldLeak")
public class RequestManager {
    private static Context appContext;
    private static RequestManager instance;
    private n requestQueue;

    private RequestManager(Context context) {
        // Only the first caller's context is kept, and the queue is built from its application
        // context.
        appContext = context;
        requestQueue = getRequestQueue();
        // The image loader built here is not stored, and its cache of 20 entries is never used.
        new k(requestQueue,
                new k.a_2() {
                    private final LruCache<String, Bitmap> cache = new LruCache<>(20);
                });
    }

    /**
     * synchronized keeps two threads from creating separate instances and queues.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public n getRequestQueue() {
        if (requestQueue == null) {
            // The queue is created lazily, once.
            requestQueue = c.a.a.v.n.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(m<T> req) {
        getRequestQueue().a(req);
    }

}
