// Stand-in for Facebook's GraphRequest: answers /me and DELETE /me/permissions from the signed-in stand-in session, without a server.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {

        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.jsonObject, response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** The answer reaches the callback on the main thread, as after a network round trip. */
    public void executeAsync() {
        // The answer is built on the calling thread before anything is posted, whereas Facebook's
        // SDK sends the request from a background thread and returns a task.
        GraphResponse response = execute();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null, "An active access token must be used");
        }
        String path = graphPath.replaceAll("^/+|/+$", "");
        if (httpMethod == HttpMethod.GET && path.equals("me")) {
            return new GraphResponse(selectFields(accessToken.profile), null);
        }
        if (httpMethod == HttpMethod.DELETE && path.equals("me/permissions")) {
            // Revoking every permission ends the session the token belongs to.
            AccessToken.setCurrentAccessToken(null);
            return new GraphResponse(new JSONObject(), null);
        }
        // Any other path or method gets this error response, whereas Facebook's GraphRequest sends
        // every path to the Graph API.
        return new GraphResponse(null, "Unknown path " + graphPath);
    }

    /** Only the fields named in the "fields" parameter are returned, as the Graph API does. */
    private JSONObject selectFields(JSONObject profile) {
        String fields = parameters.getString("fields");
        if (fields == null) {
            return profile;
        }
        JSONObject selected = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (profile.has(name)) {
                    selected.put(name, profile.get(name));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return selected;
    }
}
