package com.brinetec.myappointments.utils;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.net.URI;

/**
 * The Application: holds the one Volley queue that every screen sends its requests through.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    /**
     * Java system property. When it is set (for example "http://127.0.0.1:8000"), every backend
     * request goes to this base instead of the host written in the code, keeping its path.
     */
    public static final String BACKEND_PROPERTY = "myappointments.backend";

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return backendUrl(originalUrl);
                }
            }));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * The url itself while the backend setting is unset, else the setting's base with the url's
     * path and query.
     */
    public static String backendUrl(String url) {
        String base = System.getProperty(BACKEND_PROPERTY);
        if (base == null || base.isEmpty())
            return url;
        URI uri = URI.create(url);
        String query = uri.getRawQuery();
        return base + uri.getRawPath() + (query == null ? "" : "?" + query);
    }
}
