/*
 * Sends an HTTP request through Volley with a caller-built JSONObject as the body, and maps the
 * response by Gson into a caller-given class. execute casts the body, wraps it in the inner
 * request type with a fixed retry policy, and queues it through SingleInstance. The inner type
 * decodes the response bytes with an explicit charset or one taken from the headers, then runs
 * Gson. Any failure in that step goes to the error listener as a ParseError.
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

import org.json.JSONObject;

public class WebRequestSimpleJsonObject<T> {

    private Context mContext = null;

    public WebRequestSimpleJsonObject(Context context) {

        this.mContext = context;
    }

    public void execute(int method, String reqURL, Class<T> classInst, Object requestBody, Response.Listener<T> successResponseLisner, Response.ErrorListener errorResponseLisner) {

        JSONObject jsonObject;

        try {

            // A body of the wrong type throws ClassCastException and is sent as an empty "{}". A
            // null body passes the cast, so the request is sent with no body at all, unlike
            // WebRequest, which turns null into "{}".
            jsonObject = (JSONObject) requestBody;

        } catch (Throwable e) {
            jsonObject = new JSONObject();
        }

        CustomRequest customRequest = new CustomRequest(method, reqURL, classInst, jsonObject, successResponseLisner, errorResponseLisner);
        // Volley grows the timeout by the current timeout times 1.0f on each retry, so every
        // attempt waits twice as long as the one before.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultValues.TIME_OUT, DefaultValues.MAX_RETRIES, 1.0f));
        // Every call adds to the app's one shared queue.
        SingleInstance.getInstance(this.mContext).addToRequestQueue(customRequest);
    }

    private class CustomRequest extends JsonRequest<T> {

        private String mEncodedCharSetProtocol;
        private Class<T> mType;

        CustomRequest(int method, String url, Class<T> _class, JSONObject jsonRequest, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            // A null jsonRequest gives a null body string, which JsonRequest sends as no body.
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
            this.mType = _class;
        }

        public CustomRequest(String url, Class<T> _class, JSONObject jsonRequest, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            // These constructors choose GET without a body and POST with one; execute never uses
            // them, because it passes its method explicitly.
            this(jsonRequest == null ? Method.GET : Method.POST, url, _class, jsonRequest, listener, errorListener);
        }

        public CustomRequest(String url, Class<T> _class, String protocolCharSet, JSONObject jsonRequest, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            this(jsonRequest == null ? Method.GET : Method.POST, url, _class, jsonRequest, listener, errorListener);
            // The charset is stored after delegation, because the delegated constructor has no
            // charset parameter.
            this.mEncodedCharSetProtocol = protocolCharSet;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
            try {
                String jsonString;
                try {
                    // An explicit charset wins. Without one, Volley's parseCharset uses the
                    // Content-Type header, or ISO-8859-1 when the header names no charset.
                    if (mEncodedCharSetProtocol != null) {
                        jsonString = new String(networkResponse.data, mEncodedCharSetProtocol);
                    } else {
                        jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                    }
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name falls back to the platform default charset instead
                    // of failing.
                    jsonString = new String(networkResponse.data);
                }
                return Response.success(new Gson().fromJson(jsonString, mType), HttpHeaderParser.parseCacheHeaders(networkResponse));
            } catch (Throwable t) {
                return Response.error(new ParseError(t));
            }
        }

    }
}
