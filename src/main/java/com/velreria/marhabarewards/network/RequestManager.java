/*
 * Keeps one process-wide Volley request queue behind a lazily created singleton. Callers obtain it
 * with getInstance and enqueue requests through addToRequestQueue. The queue is built from the
 * application context, and the Context passed on the first getInstance call is the one stored for
 * the life of the process.
 */
package com.velreria.marhabarewards.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

@SuppressLint("StaticFieldLeak")
public class RequestManager {
    /**
     * Static so getRequestQueue can reach it. It is set once, from the first getInstance call.
     */
    private static Context appContext;
    private static RequestManager instance;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
        new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * Synchronized so concurrent first calls create only one instance. Contexts passed on later
     * calls are ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Building the queue from the application context keeps it from holding whichever
            // Activity first requested it.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

}
