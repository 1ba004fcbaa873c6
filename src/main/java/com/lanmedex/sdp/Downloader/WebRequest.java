/*
 * Sends an HTTP request through Volley, with any object serialized by Gson as the JSON body and
 * the response mapped by Gson into a caller-given class. execute turns the body into a JSONObject,
 * wraps it in the inner request type with a fixed retry policy, and queues it through
 * SingleInstance. The inner type decodes the response bytes and runs Gson. Any failure there
 * becomes a ParseError, which Volley hands to the error listener instead of the success listener.
 */
package com.lanmedex.sdp.Downloader;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.lanmedex.sdp.util.DefaultValues;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRequest<T> {

    private Context mContext = null;

    public WebRequest(Context context) {

        this.mContext = context;
    }

    public void execute(int method, String reqURL, Class<T> classInst, Object requestBody, Response.Listener<T> successResponseLisner, Response.ErrorListener errorResponseLisner) {

        JSONObject jsonObject;

        try {
            // Gson writes null as "null", and a list or a plain string as JSON that is not an
            // object (for example "[1,2]"). JSONObject rejects all of these, so such a body is
            // sent as an empty "{}" rather than failing.
            String requestJson = new Gson().toJson(requestBody);
            jsonObject = new JSONObject(requestJson);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }

        CustomRequest customRequest = new CustomRequest(method, reqURL, classInst, jsonObject, successResponseLisner, errorResponseLisner);
        // Volley adds the current timeout times the multiplier on each retry, so 1.0f doubles it
        // per attempt, for example 10000 ms, then 20000, then 40000.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultValues.TIME_OUT, DefaultValues.MAX_RETRIES, 1.0f));
        // Every call adds to the app's one shared queue.
        SingleInstance.getInstance(this.mContext).addToRequestQueue(customRequest);
    }

    /**
     * The class is inner and not static, so it shares T with the outer class and gives
     * parseNetworkResponse the target class.
     */
    private class CustomRequest extends JsonRequest<T> {

        private String mEncodedCharSetProtocol;
        private Class<T> mType;

        CustomRequest(int method, String url, Class<T> _class, JSONObject jsonRequest, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            // A null JSONObject sends no body at all, which differs from sending "{}".
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
            this.mType = _class;
        }

        public CustomRequest(String url, Class<T> _class, JSONObject jsonRequest, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            // Both shorter constructors pick GET when there is no body and POST otherwise; execute
            // always passes its method explicitly.
            this(jsonRequest == null ? Method.GET : Method.POST, url, _class, jsonRequest, listener, errorListener);
        }

        public CustomRequest(String url, Class<T> _class, String protocolCharSet, JSONObject jsonRequest, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            this(jsonRequest == null ? Method.GET : Method.POST, url, _class, jsonRequest, listener, errorListener);
            // This is set after delegation, because the delegated constructor has no charset
            // parameter.
            this.mEncodedCharSetProtocol = protocolCharSet;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
            try {
                String jsonString;
                try {
                    // An explicit charset overrides the Content-Type header. Without one, Volley's
                    // parseCharset falls back to ISO-8859-1 when the header names no charset.
                    if (mEncodedCharSetProtocol != null) {
                        jsonString = new String(networkResponse.data, mEncodedCharSetProtocol);
                    } else {
                        jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                    }
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name falls back to the platform default charset rather
                    // than failing the request.
                    jsonString = new String(networkResponse.data);
                }
                // The cache headers are parsed so Volley's cache can store and expire this
                // response.
                return Response.success(new Gson().fromJson(jsonString, mType), HttpHeaderParser.parseCacheHeaders(networkResponse));
            } catch (Throwable t) {
                return Response.error(new ParseError(t));
            }
        }

    }
}
