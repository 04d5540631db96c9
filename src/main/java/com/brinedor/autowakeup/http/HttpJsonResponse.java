package com.brinedor.autowakeup.http;

import org.json.JSONObject;

/**
 * JSON callback of HttpHandle. Every method is called on the main looper.
 */
public interface HttpJsonResponse {

    void onSuccess(int statusCode, JSONObject response);

    void onFailure(int statusCode, String message);
}
