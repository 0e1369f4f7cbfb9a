/*
 * Sends form-encoded POST requests through one shared Volley queue and reports each outcome to a
 * CallbackResponseListener. postHttp builds the request for an API number, optionally shows a
 * progress dialog, and sets the retry count. Volley later calls back on the main thread with
 * either the answer text or an error. Both paths go through deliver, which dismisses the dialog
 * and passes the parsed JSON object, or null, to the listener.
 */
package ralleren.ivohelper.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ralleren.ivohelper.CallbackResponseListener;
import ralleren.ivohelper.StaticClasses;

/**
 * Posts form requests to the rider API and hands each answer to the listener.
 */
public class HttpVolleyRequests {
    /**
     * Shared by all instances and created lazily from the application context, so the queue does
     * not hold on to an activity.
     */
    private static RequestQueue requestQueue;

    private final Context context;
    private final CallbackResponseListener listener;

    public HttpVolleyRequests(Context context, CallbackResponseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** The app's one request queue. */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        // The method is synchronized so that two threads cannot each create a queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * POSTs params as form fields to the URL of apiCalled. A JSON object answer goes to the
     * listener with success true; a failed request or any other answer with null and false.
     */
    public void postHttp(final int apiCalled, final Activity activity, final HashMap<String, String> params,
                         boolean showProgress, int retries) {
        // With showProgress true, activity must be able to show a dialog; deliver closes that
        // dialog on either outcome.
        final ProgressDialog progressDialog = showProgress ? ProgressDialog.show(activity, null, "Please wait...") : null;
        StringRequest request = new StringRequest(StringRequest.Method.POST, StaticClasses.APIs.GetURIFor(apiCalled),
                response -> {
                    JSONObject json = null;
                    try {
                        // An answer that is a JSON array or plain text fails here and is passed on
                        // as null.
                        json = new JSONObject(response);
                    } catch (Exception e) {
                        Log.d("HttpVolleyRequests", "Answer of " + StaticClasses.APIs.getApiName(apiCalled) + " is no JSON object: " + response);
                    }
                    deliver(progressDialog, apiCalled, activity, json);
                },
                error -> {
                    Log.d("HttpVolleyRequests", "Request " + StaticClasses.APIs.getApiName(apiCalled) + " failed: " + error);
                    deliver(progressDialog, apiCalled, activity, null);
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these fields into the request body.
                return params;
            }
        };
        // retries counts the extra attempts after the first one times out, so 2 allows up to three
        // tries, using Volley's default timeout and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, retries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue(context).add(request);
    }

    private void deliver(ProgressDialog progressDialog, int apiCalled, Activity activity, JSONObject json) {
        // Dismisses the dialog only if it is still on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            // The fourth argument is always null here, and success is true exactly when json is
            // not null.
            listener.callbackResponseReceived(apiCalled, activity, json, null, json != null);
        } catch (Exception e) {
            // An exception from the listener is logged here and not rethrown, so it does not reach
            // Volley's dispatch.
            Log.d("HttpVolleyRequests", "Exception in HttpVolleyRequests:deliver: " + e.getLocalizedMessage());
        }
    }
}
