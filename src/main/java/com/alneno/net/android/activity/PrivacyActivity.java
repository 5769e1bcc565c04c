/*
 * Shows a privacy prompt that the user must answer with accept or reject.
 * MyApplication.privacyShowing is true from before creation until destruction, and the back key is
 * ignored. Accepting records the choice, posts a MessageEvent, initialises AppManager and closes
 * the screen.
 */
package com.alneno.net.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.alneno.lib4main.bean.MessageEvent;
import com.alneno.net.android.MyApplication;
import com.alneno.net.android.R;

import unnamed.AppManager;
import org.greenrobot.eventbus.EventBus;
import unnamed.PeersInfoStore;

public class PrivacyActivity extends BaseActivity {

    public Button acceptButton;
    public LinearLayout rejectLayout;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // This is set before super.onCreate, so the flag is already true during the base class's
        // own setup.
        MyApplication.privacyShowing = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a6);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.privacyShowing = false;
    }

    /**
     * This is left empty so Back cannot dismiss the prompt without an answer.
     */
    @Override
    public void onBackPressed() {
    }


    public final void initViews() {
        rejectLayout = findViewById(R.id.j7);
        acceptButton = findViewById(R.id.d1);
        rejectLayout.setOnClickListener(this::onRejectClick);
        acceptButton.setOnClickListener(this::onAcceptClick);
    }

    private void onAcceptClick(View view) {
        PeersInfoStore.setShowPrivacy(false);
        // The event is posted before AppManager is initialised and before the screen finishes.
        EventBus.getDefault().post(new MessageEvent(true, PrivacyActivity.class));
        AppManager.getInstance().init(this);
        finish();
    }

    /**
     * Rejecting only calls clearAds; this handler does not finish the activity.
     */
    private void onRejectClick(View view) {
        clearAds();
    }


}
