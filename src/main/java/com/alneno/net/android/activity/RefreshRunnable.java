/*
 * Runs on the UI thread after the server list request finishes. When that request was started with
 * shouldRefresh, it loads the activity's current servers into the adapter and hides the progress
 * overlay.
 */
package com.alneno.net.android.activity;

import android.view.View;

public class RefreshRunnable implements Runnable {

    public final RequestFinishedHandler handler;

    public RefreshRunnable(RequestFinishedHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if(handler.shouldRefresh) {
            ChooseActivity.getAdapter(handler.activity).updateData(ChooseActivity.getServers(handler.activity));
            ChooseActivity.getAdapter(handler.activity).notifyDataSetChanged();
            ChooseActivity.getProgressLayout(handler.activity).setVisibility(View.GONE);
        }
    }

}
