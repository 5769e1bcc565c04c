/*
 * Listens on the shared Volley queue, which reports every finished request, and reacts only to its
 * own server list request, matched by reference. It then posts a RefreshRunnable to the activity's
 * UI thread.
 */
package com.alneno.net.android.activity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import unnamed.ServerListRequest;

public class RequestFinishedHandler implements RequestQueue.RequestFinishedListener<String> {

    public final ServerListRequest request;

    public final ChooseActivity activity;

    public final boolean shouldRefresh;

    public RequestFinishedHandler(ChooseActivity activity, ServerListRequest request, boolean shouldRefresh) {
        this.activity = activity;
        this.request = request;
        this.shouldRefresh = shouldRefresh;
    }

    @Override
    public void onRequestFinished(Request<String> request) {
        if (request == this.request) {
            activity.runOnUiThread(new RefreshRunnable(this));
        }
    }

}
