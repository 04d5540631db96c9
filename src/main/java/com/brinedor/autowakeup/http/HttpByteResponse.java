package com.brinedor.autowakeup.http;

/**
 * Byte callback of HttpHandle. Every method is called on the main looper.
 */
public interface HttpByteResponse {

    void onStart();

    void onProgress(long received, long contentLength);

    void onSuccess(int statusCode, byte[] responseBody);

    void onFailure(int statusCode, String message);
}
