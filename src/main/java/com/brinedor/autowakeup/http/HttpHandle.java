/*
 * Runs one HTTP GET or POST on a background thread with Apache HttpClient and hands the result to
 * a caller-supplied listener on the application's main looper. asyncExecute builds the client from
 * the timeouts and params, adds the stored headers, and routes the response to one of two paths.
 * The byte path streams the body in 4096-byte chunks with progress callbacks; the JSON path parses
 * the body into a JSONObject. Every outcome, success or failure, is posted through a Handler on
 * the main looper, so listener methods run on the UI thread. Headers, params and timeouts must be
 * set before asyncExecute, because the worker reads them when it runs.
 */
package com.brinedor.autowakeup.http;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpHandle {
    /**
     * Used as the read chunk size, and also as the starting buffer capacity when the entity
     * reports no positive length, for example -1 for an unknown length.
     */
    protected static final int BUFFER_SIZE = 4096;
    /**
     * Both timeouts are in milliseconds and go to HttpConnectionParams, so 10000 means 10 seconds.
     */
    private int socketTimeOut = 10000;
    private int connectTimeOut = 10000;
    /**
     * Written by the worker thread and read by progress runnables on the main thread.
     */
    private long contentLength;
    private long receivedLength;
    /**
     * Request headers for asyncExecute. For a byte-listener GET whose response carries headers,
     * this map is cleared and refilled with the response headers, so getHeaders then returns
     * those.
     */
    private Map<String,String> headers = new HashMap<>();
    /**
     * Applied as HttpClient parameters, not as a query string or a form body.
     */
    private Map<String,String> params = new HashMap<>();
    private Context applicationContext;
    /**
     * Set by cancel and checked once per chunk in the byte read loop.
     */
    private boolean isCanceled = false;
    private Thread myThread;

    private String requestString;
    /**
     * Each constructor sets one of these two listeners and nulls the other, and that choice
     * decides which response path runs.
     */
    private HttpByteResponse byteResponse = null;
    private HttpJsonResponse jsonResponse = null;

    private  HttpType httpType;


    public enum HttpType{
        GET,
        POST,
    }
    /**
     * A byte listener receives onStart, onProgress per chunk and onSuccess with the raw body.
     */
    public HttpHandle(Context context,String url,HttpType type,HttpByteResponse response){
        this.applicationContext = context;
        this.requestString = url;
        this.httpType = type;
        this.byteResponse = response;
        this.jsonResponse = null;

    }

    /**
     * A JSON listener receives only onSuccess with a parsed object, or onFailure; onStart and
     * onProgress are called only on byte listeners.
     */
    public HttpHandle(Context context,String url,HttpType type,HttpJsonResponse response){
        this.applicationContext = context;
        this.requestString = url;
        this.httpType = type;
        this.jsonResponse = response;
        this.byteResponse = null;

    }


    public void setSocketTimeOut(int socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    /**
     * Copies each entry, so a later value for an existing key replaces the earlier one.
     */
    public void addHeaders(Map<String,String> nheaders){
        for(String key:nheaders.keySet()){
            headers.put(key,nheaders.get(key));
        }
    }

    public void addHeader(String key,String value){
        headers.put(key,value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addParam(String key,String var){
        params.put(key,var);
    }

    public void addParams(Map<String,String> nparams){
        for(String key:nparams.keySet()){
            params.put(key,nparams.get(key));
        }
    }


    /**
     * Reached only for POST with a JSON listener, through analysisResponse. It reads the whole
     * entity as a UTF-8 string on the worker and parses it on the main thread. The status code is
     * not checked, so a non-2xx response whose body parses still reaches onSuccess. A parse error
     * becomes onFailure carrying the HTTP status code.
     */
    private void analysisJsonResponse(final HttpResponse response){
        try {
            if(response == null){
                handleFailureMessage(0,"response is null!");
                return;
            }

            final int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if(entity != null){
                final String jsonString = EntityUtils.toString(entity,"utf-8");
                if(applicationContext!=null){
                    // The post happens only while a context is held, so after cancel nothing is
                    // scheduled.
                    new Handler(applicationContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(jsonResponse!=null){
                                Log.e("HttpHandle","onsuccess " + statusCode +", " + jsonString);
                                try {
                                    JSONObject jo = new JSONObject(jsonString);
                                    jsonResponse.onSuccess(statusCode,jo);
                                }catch (Throwable e){
                                    jsonResponse.onFailure(statusCode,e.getMessage());
                                }
                            }
                        }
                    });
                }
            }else {
                handleFailureMessage(statusCode,"response entity content is null");
            }
        }catch (Throwable e){
            handleFailureMessage(0,"File too large to fit into available memory");
        }

    }
    /**
     * Reached for GET with a JSON listener. BasicResponseHandler has already thrown for any status
     * of 300 or above, so success here is reported with a fixed 200. A parse failure is reported
     * with status 0.
     */
    private void analysisJsonString(final String jsonString){
        try{
            if(applicationContext != null){
                new Handler(applicationContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(jsonResponse!=null){
                            try {
                                JSONObject jo = new JSONObject(jsonString);
                                jsonResponse.onSuccess(200,jo);
                            }catch (Throwable e){
                                jsonResponse.onFailure(0,e.getMessage());
                            }
                        }
                    }
                });
            }
        }catch (Throwable e){
            handleFailureMessage(0,"File too large to fit into available memory");
        }
    }

    /**
     * Reached for every request with a byte listener, GET directly and POST through
     * analysisResponse. It buffers the whole body in memory before delivering it.
     */
    private void analysisByteResponse(final HttpResponse response){
        try{
            if(response == null){
                handleFailureMessage(0,"response is null!");
                return;
            }
            final int statusCode = response.getStatusLine().getStatusCode();
            final HttpEntity entity = response.getEntity();
            if(entity != null){
                final InputStream instream = entity.getContent();
                Header header = entity.getContentType();
                if(header != null){
                    Log.e("AsyncHttpClient","AsyncHttpClient Header Name:" + header.getName()
                            + ",Value:" + header.getValue());
                }
                if(instream != null){
                    contentLength = entity.getContentLength();
                    // ByteArrayBuffer is sized by an int, so a declared length above
                    // Integer.MAX_VALUE is rejected before anything is allocated.
                    if(contentLength > Integer.MAX_VALUE){
                        handleFailureMessage(statusCode,"HTTP entity too large to be buffered in memory");
                        instream.close();
                    }else{
                        // For Content-Length 10000 the buffer starts at 10000 bytes. A length of 0
                        // or -1 starts it at 4096, and it grows as chunks are appended.
                        int buffersize = (contentLength>0)?(int)contentLength:BUFFER_SIZE;
                        try{
                            ByteArrayBuffer buffer = new ByteArrayBuffer(buffersize);
                            try{
                                byte[] tmp = new byte[BUFFER_SIZE];
                                int l;
                                receivedLength = 0;
                                // The loop ends at end of stream, on cancel or on thread
                                // interrupt. The flags are tested after each read, so one chunk
                                // can still be read when cancel happens mid-read.
                                while((l = instream.read(tmp)) != -1 && !isCanceled
                                        && !Thread.currentThread().isInterrupted()){
                                    receivedLength += l;
                                    buffer.append(tmp,0,l);
                                    // This posts one progress update per chunk. receivedLength is
                                    // read when the runnable runs, so an update can show more
                                    // bytes than were received at post time.
                                    if(applicationContext != null){
                                        new Handler(applicationContext.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(byteResponse != null){
                                                    byteResponse.onProgress(receivedLength, contentLength);
                                                }
                                            }
                                        });
                                    }
                                }
                                // Separates an early stop from a normal end of stream, so a
                                // partial body is never reported as success.
                                if(isCanceled || Thread.currentThread().isInterrupted()){
                                    handleFailureMessage(statusCode,"request has been cancelled or interrupted");
                                    instream.close();
                                    return;
                                }
                            }catch (Throwable e){
                                // A read error ends the request as a failure: the bytes buffered
                                // so far are not the whole body.
                                Log.e("HttpHandle 2",e.getMessage());
                                handleFailureMessage(statusCode,"read error: " + e.getMessage());
                                return;
                            }finally {
                                instream.close();
                            }
                            // Copies exactly the received bytes into an array sized to the body.
                            final byte[] responseBody = buffer.toByteArray();
                            if(applicationContext != null){
                                new Handler(applicationContext.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(byteResponse!=null)
                                            byteResponse.onSuccess(statusCode,responseBody);
                                        if(jsonResponse!=null){
                                            final String jsonString = new String(responseBody);
                                            Log.e("HttpHandle","onsuccess " + statusCode +", " + jsonString);
                                            try {
                                                JSONObject jo = new JSONObject(jsonString);
                                                jsonResponse.onSuccess(statusCode,jo);
                                            }catch (Throwable e){
                                                jsonResponse.onFailure(statusCode,e.getMessage());
                                            }
                                        }

                                    }
                                });
                            }
                        }catch (OutOfMemoryError e){
                            System.gc();
                            handleFailureMessage(statusCode,"File too large to fit into available memory");
                        }
                    }
                }else{
                    handleFailureMessage(statusCode,"entity content is null");
                }
            }else {
                handleFailureMessage(statusCode,"response entity content is null");
            }

        }catch (Throwable t){
            handleFailureMessage(0,"File too large to fit into available memory");
        }
    }


    public void setHttpType(HttpType httpType) {
        this.httpType = httpType;
    }

    public void setRequestString(String requestString) {
        this.requestString = requestString;
    }

    public String getRequestString() {
        return requestString;
    }

    /**
     * Used on the POST path. When both listeners were set, the byte listener would take
     * precedence.
     */
    private void analysisResponse(final HttpResponse response){
        if (byteResponse!=null){
            analysisByteResponse(response);
        }else if(jsonResponse!=null){
            analysisJsonResponse(response);
        }
    }


    /**
     * Posts the failure to whichever listener is still set, adding a prefix that differs per
     * listener type. With a null context, for example after cancel, nothing is delivered.
     */
    private void handleFailureMessage(final int statusCode, final String throwable){
        if (applicationContext != null){
            new Handler(applicationContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(jsonResponse!=null){
                        jsonResponse.onFailure(statusCode, "throwable : " +throwable);
                    }
                    if(byteResponse!=null){
                        byteResponse.onFailure(statusCode,"throwable in thread : "+throwable);
                    }
                }
            });
        }

    }
    /**
     * Each call starts a new thread, and myThread keeps only the latest one, which is the thread
     * cancel interrupts.
     */
    public void asyncExecute(){
        try {

            myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // onStart is posted before the connection is opened, so it precedes every
                        // progress, success or failure callback for this request.
                        if(applicationContext != null){
                            new Handler(applicationContext.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(byteResponse != null){
                                        byteResponse.onStart();
                                    }
                                }
                            });
                        }
                        DefaultHttpClient client = new DefaultHttpClient();
                        HttpParams clientParams = client.getParams();
                        HttpConnectionParams.setConnectionTimeout(clientParams,connectTimeOut);
                        HttpConnectionParams.setSoTimeout(clientParams,socketTimeOut);
                        if(params!=null && params.size() > 0){
                            for(String key:params.keySet()){
                                clientParams.setParameter(key,params.get(key));
                            }
                        }
                        // Any type other than GET takes the POST branch below.
                        if(httpType == HttpType.GET){
                            HttpGet get = new HttpGet(requestString);

                            if(byteResponse!=null){
                                for (String key:headers.keySet()){
                                    get.addHeader(key,headers.get(key));
                                }
                                HttpResponse response = client.execute(get);
                                Header[] recHeaders = response.getAllHeaders();
                                // The request headers are replaced only when the response actually
                                // has headers; otherwise the map keeps the headers that were sent.
                                if(recHeaders!=null && recHeaders.length > 0){
                                    headers.clear();
                                    for(int index = 0;index < recHeaders.length; index ++){
                                        Header rHeader = recHeaders[index];
                                        String name = rHeader.getName();
                                        String value = rHeader.getValue();
                                        // Skips entries with a null name or value, so the map gets
                                        // no null entries.
                                        if(name != null && value != null){
                                            headers.put(name,value);
                                        }
                                    }
                                }
                                analysisByteResponse(response);
                            }else if (jsonResponse != null){
                                for (String key:headers.keySet()){
                                    get.addHeader(key, headers.get(key));
                                }
                                get.setHeader("Content-Encoding","gzip, deflate");
                                BasicResponseHandler responseHandler = new BasicResponseHandler();
                                // BasicResponseHandler returns the body as a string and throws for
                                // a status of 300 or above. That exception reaches the outer catch
                                // and becomes a failure with status 0 and the exception message.
                                String html = client.execute(get,responseHandler);
                                analysisJsonString(html);

                            }
                        }else{
                            // The request carries only the stored headers; no entity is set on it
                            // here.
                            HttpPost post = new HttpPost(requestString);
                            for (String key:headers.keySet()){
                                post.addHeader(key,headers.get(key));
                            }
                            HttpResponse response = client.execute(post);
                            analysisResponse(response);
                        }

                    }catch (Throwable e){
                        // Connect and socket timeouts, I/O errors and HTTP errors thrown from
                        // execute all end up here with status 0.
                        handleFailureMessage(0,e.getMessage());
                    }
                }
            });
            myThread.start();
        }catch (Throwable t){
            // This catch covers only thread creation and start, so these callbacks run directly on
            // the calling thread rather than being posted.
            if(jsonResponse!=null){
                jsonResponse.onFailure(0, "throwable : " +t.getMessage());
            }

            if(byteResponse!=null){
                byteResponse.onFailure(0,"throwable in thread : "+t.getMessage());
            }
        }

    }

    /**
     * The order matters. The flag stops the read loop at its next check, and clearing the
     * listeners makes any runnable already posted do nothing. Clearing the context stops new
     * posts. The interrupt is also tested by the read loop.
     */
    public void cancel(){
        isCanceled = true;
        byteResponse = null;
        jsonResponse = null;
        applicationContext = null;
        try{
            if(myThread != null){
                myThread.interrupt();
            }
        }catch (Throwable t){

        }
    }


}
