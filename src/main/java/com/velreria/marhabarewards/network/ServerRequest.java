/*
 * Sends one form-encoded POST through the shared Volley queue and passes the result to a
 * ResponseListener. The full constructor stores the URL, parameters and pass-through arrays and
 * sends at once. Volley's callbacks set either the cleaned response or a readable error message,
 * then post message 1 or 0 to an internal Handler. The Handler calls onResponse or onFailure on
 * the thread whose looper it was bound to when this object was created. Every request is tagged so
 * it can later be cancelled with cancelRequests. The single-argument constructor only stores a
 * context and is meant for cancelling.
 */
package com.velreria.marhabarewards.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;

import com.velreria.marhabarewards.AnalyticsApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class ServerRequest {
    private String url;
    private String response;
    private String errorMessage;
    private ResponseListener listener;
    private String[] keys, values;
    private String[] responseKeys, responseValues;
    private String requestName, tag;
    private Context context;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 carries a failure and message 1 a success. The data travels in fields, not
            // in the message itself.
            switch (msg.what) {
                case 0:
                    if (listener != null) {
                        listener.onFailure(tag, errorMessage, values, responseValues);
                    }
                    break;
                case 1:
                    if (listener != null){
                        listener.onResponse(response, requestName, responseKeys, tag, values, responseValues);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public ServerRequest(Context context) {
        this.context = context;
    }

    /**
     * Sends immediately, so every field the request uses must be set before send() runs.
     */
    public ServerRequest(Context context, String url, String[] keys, String[] values, String requestName, String[] responseKeys, String tag, String[] responseValues, ResponseListener listener) {
        this.context = context;
        this.url = url;
        this.requestName = requestName;
        this.tag = tag;
        this.keys = keys;
        this.values = values;
        this.responseKeys = responseKeys;
        this.responseValues = responseValues;
        this.listener = listener;
        send();
    }

    private void send() {
        Request<String> request = new StringRequest(Request.Method.POST, url,
                response -> {
                    if(AnalyticsApplication.debugLogging){Log.d("registrationcheck", tag + " ::: Response : " + response);}
                    // Strips carriage returns and line feeds everywhere, so "ok\r\n" reaches the
                    // listener as "ok".
                    ServerRequest.this.response = response.replaceAll("[\n\r]","");
                    handler.obtainMessage(0x01).sendToTarget();
                },
                error -> {
                    // Resets the message so the instanceof chain below decides it fresh for this
                    // error.
                    errorMessage = null;
                    // NetworkError is tested first, so any of its subclasses gets the connection
                    // message.
                    if (error instanceof NetworkError) {
                        errorMessage = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ServerError) {
                        errorMessage = "The server could not be found. Please try again after some time!!";
                    } else if (error instanceof AuthFailureError) {
                        // An authentication failure is shown to the user as the same connectivity
                        // message as a network error.
                        errorMessage = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof TimeoutError) {
                        errorMessage = "Connection TimeOut! Please check your internet connection.";
                    }
                    if (errorMessage == null) {
                        // Errors outside the four known types fall back to the error's own
                        // toString text.
                        errorMessage = error.toString();
                    }
                    if(AnalyticsApplication.debugLogging){Log.d("registrationcheck", tag + " ::: alertMessage : " + errorMessage);}
                    // Each failure is recorded in Crashlytics together with the calling context's
                    // class name and the chosen message.
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("onErrorResponse\tClass : " + context.getClass().getSimpleName() + "\t alertMessage : " + errorMessage));
                    handler.obtainMessage(0x00).sendToTarget();
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                StringBuilder paramsStr = new StringBuilder("\nKEYS & PARAMS");
                // Pairs keys[i] with values[i], so values must be at least as long as keys or
                // indexing throws. A repeated key keeps only its last value.
                for (int i = 0; i < keys.length; i++) {
                    paramsStr.append("\n").append(keys[i]).append(":").append(values[i]);
                    params.put(keys[i], values[i]);
                }
                if(AnalyticsApplication.debugLogging){Log.d("registrationcheck", tag + " ::: params : " + paramsStr);}
                return params;
            }
        };
        // Gives each attempt a 30000 ms timeout and uses Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag set here is the one cancelRequests matches when cancelling.
        request.setTag(tag);
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    public void cancelRequests(String tag) {
        // Cancels every queued or in-flight request carrying this tag on the shared queue,
        // whichever ServerRequest sent it.
        RequestManager.getInstance(context).getRequestQueue().cancelAll(tag);
    }

    /**
     * values and responseValues are handed back unchanged, so callers can tell which request a
     * callback belongs to.
     */
    public interface ResponseListener {
        void onResponse(String response, String requestName, String[] responseKeys, String tag, String[] values, String[] responseValues);

        void onFailure(String tag, String errMsg, String[] values, String[] responseValues);
    }

}
