// Stand-in for Play services GoogleApiClient: nothing to reach, so an auto-managed client is connected while its activity is started.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private boolean connected;

    GoogleApiClient() {
    }

    public boolean isConnected() {
        return connected;
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public static class Builder {

        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
        }

        /** The stand-in always connects, so the failure listener is never called. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManageActivity = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            // This stub has no connect() or disconnect(), so a client built without
            // enableAutoManage never becomes connected, whereas the library's client can be
            // connected by hand.
            GoogleApiClient client = new GoogleApiClient();
            if (autoManageActivity != null) {
                autoManageActivity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                    if (event == Lifecycle.Event.ON_START) {
                        client.connected = true;
                    } else if (event == Lifecycle.Event.ON_STOP) {
                        client.connected = false;
                    }
                });
            }
            return client;
        }
    }
}
