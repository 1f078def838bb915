// Stand-in for the Facebook SDK's GraphResponse: the answer and an error message, if any.
package com.facebook;

public class GraphResponse {
    private final String body;
    private final String error;

    GraphResponse(String body, String error) {
        this.body = body;
        this.error = error;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return error != null ? "GraphResponse{error=" + error + "}" : "GraphResponse{" + body + "}";
    }
}
