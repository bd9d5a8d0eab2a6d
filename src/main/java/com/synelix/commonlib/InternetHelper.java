/*
 * Wraps backend calls as small Volley request objects. Each class keeps a fixed endpoint, builds a
 * JsonObjectRequest in execute and adds it to the shared MySingleton queue. Replies reach a
 * per-class AsyncResponse delegate given to the constructor. On error, GetConfig, GetIAAWithIdTask
 * and GetIaaInfoTask pass null, so their delegates must accept a null argument. Register only logs
 * errors, ActionLog drops replies, and UrlClickTask sends a GET with no listeners.
 */
package com.synelix.commonlib;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class InternetHelper {
    /**
     * POSTs params as the JSON body to the config endpoint and reports through processConfig.
     */
    public static class GetConfig {
        private final String systemUrl = "https://api.backend.example/prod/client/getconfig";

        public GetConfig(GetConfig.AsyncResponse asyncResponse) {
            this.delegate = asyncResponse;
        }

        public static interface AsyncResponse {
            void processConfig(JSONObject iaaConfig);
        }


        /**
         * This field is public and reassignable. The listeners read it when the reply arrives, not
         * when execute runs, so changing it after execute still redirects the result.
         */
        public GetConfig.AsyncResponse delegate = null;

        public void execute(Context context, JSONObject params) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, systemUrl, params,
                    new com.android.volley.Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // With no delegate set, the reply is dropped and this message is
                            // logged, whatever the reply held.
                            if (null != delegate) {
                                delegate.processConfig(response);
                            } else {
                                Log.e("CommonLib", "GetConfig: null JSON response.");
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The delegate takes a null reply as the failure.
                    Log.e("TAG", error.getMessage(), error);
                    if (null != delegate) {
                        delegate.processConfig(null);
                    }
                }
            });
            // Passing the application context keeps the long-lived queue from referencing a
            // short-lived Activity.
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Register POSTs params to the register endpoint. Unlike GetConfig, its error path never calls
     * the delegate, so on failure processCallBack is simply not invoked and callers get no signal.
     */
    public static class Register {
        private final String systemUrl = "https://api.backend.example/prod/client/register";

        public Register(Register.AsyncResponse asyncResponse) {
            this.delegate = asyncResponse;
        }

        public static interface AsyncResponse {
            void processCallBack(JSONObject response);
        }


        public Register.AsyncResponse delegate = null;

        /**
         * The request runs asynchronously. execute returns right away, and the callbacks arrive
         * later on Volley's delivery thread, normally the main thread.
         */
        public void execute(Context context, JSONObject params) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, systemUrl, params,
                    new com.android.volley.Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != delegate) {
                                delegate.processCallBack(response);
                            } else {
                                Log.e("CommonLib", "Register: null JSON response.");
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("TAG", error.getMessage(), error);
                }
            });
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Sends a GET rather than a POST. The item id becomes the last path segment, and the device's
     * ANDROID_ID and the package name go in the query. For example, itemId 42 appends
     * "42?uuid=<id>&appId=<package>" to systemUrl.
     */
    public static class GetIAAWithIdTask {
        private final String systemUrl = "https://api.backend.example/prod/client/getiaa/";

        public GetIAAWithIdTask(GetIAAWithIdTask.AsyncResponse asyncResponse) {
            this.delegate = asyncResponse;
        }

        public static interface AsyncResponse {
            void processIaa(JSONObject iaa);
        }


        public GetIAAWithIdTask.AsyncResponse delegate = null;

        public void execute(Context context, int itemId) {
            // ANDROID_ID is read here on every call rather than cached.
            String uuid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            String appId = context.getPackageName();
            // This three-argument constructor takes a URL and two listeners with no body, which
            // Volley sends as a GET.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(systemUrl + itemId + "?uuid=" + uuid + "&appId=" + appId,
                    new com.android.volley.Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != delegate) {
                                delegate.processIaa(response);
                            } else {
                                Log.e("CommonLib", "GetIAAWithIdTask: null JSON response.");
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("TAG", error.getMessage(), error);
                    if (null != delegate) {
                        delegate.processIaa(null);
                    }
                }
            });
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Uses the same path as GetIAAWithIdTask minus the trailing slash, but POSTs params as a JSON
     * body and reports through processIaaInfo.
     */
    public static class GetIaaInfoTask {
        private final String systemUrl = "https://api.backend.example/prod/client/getiaa";

        public GetIaaInfoTask(GetIaaInfoTask.AsyncResponse asyncResponse) {
            this.delegate = asyncResponse;
        }

        public static interface AsyncResponse {
            void processIaaInfo(JSONObject iaa);
        }


        public GetIaaInfoTask.AsyncResponse delegate = null;

        public void execute(Context context, JSONObject params) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, systemUrl, params,
                    new com.android.volley.Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != delegate) {
                                delegate.processIaaInfo(response);
                            } else {
                                Log.e("CommonLib", "GetIaaInfoTask: null JSON response.");
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // After logging, it passes null so the caller can tell a failure from a reply.
                    Log.e("TAG", error.getMessage(), error);
                    if (null != delegate) {
                        delegate.processIaaInfo(null);
                    }
                }
            });
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Fire-and-forget logging: the reply body is ignored and failures are only logged, so there is
     * no delegate to set.
     */
    public static class ActionLog {
        private final String systemUrl = "https://api.backend.example/prod/iaastatistics/actionlog";

        public ActionLog() {
        }

        public void execute(Context context, JSONObject params) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, systemUrl, params,
                    new com.android.volley.Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("TAG", error.getMessage(), error);
                }
            });
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Issues one GET to the URL given at construction. Both listeners are null, so the reply and
     * any error are dropped.
     */
    public static class UrlClickTask {

        private final String HTTP_HEADER_NAME = "User-Agent";
        private final String HTTP_HEADER_VALUE = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A";

        private final String APP_DOWNLOAD_URL;

        public UrlClickTask(String url) {
            this.APP_DOWNLOAD_URL = url;
        }

        public void execute(Context context) {
            // The nulls choose Volley's URL-and-listeners constructor, so the request is a GET
            // with no body.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(APP_DOWNLOAD_URL,
                    null, null
            );
            MySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsObjRequest);

        }
    }
}
