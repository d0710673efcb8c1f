// Stand-in for Facebook's GraphResponse: the answer the stand-in GraphRequest gives.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    final JSONObject jsonObject;
    /**
     * This is a plain message, where the SDK's response carries a FacebookRequestError.
     */
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + (error != null ? "error=" + error : jsonObject) + "}";
    }
}
