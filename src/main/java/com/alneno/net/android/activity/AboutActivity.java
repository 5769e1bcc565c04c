/*
 * Shows the app version, a device-info copy button and a hidden device-info panel. initViews binds
 * the views and fills in the version label and link styling, then setListeners wires the back,
 * logo and copy taps. Logo taps feed handleLogoClicks, which keeps the last five tap times in
 * clickTimes and reveals debugLayout when they fall within two seconds. onPause hides the panel
 * again, so it must be re-unlocked after the screen is left.
 */
package com.alneno.net.android.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alneno.net.android.R;

import unnamed.DeviceInfo;
import unnamed.VersionHelper;

public class AboutActivity extends BaseActivity {

    public TextView versionText;
    public TextView copyText;
    public ImageView logoImage;
    public LinearLayout backLayout;
    public TextView linkText;
    public TextView deviceText;
    public ConstraintLayout debugLayout;

    /**
     * Holds the five most recent tap times, oldest first; null until the first tap and after each
     * unlock.
     */
    public long[] clickTimes = null;
    public String versionName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2);

        initViews();
        setListeners();
    }

    @Override
    public void onPause() {
        debugLayout.setVisibility(View.GONE);
        super.onPause();
    }

    public final void initViews() {
        backLayout = findViewById(R.id.j6);
        versionText = findViewById(R.id.s1);
        logoImage = findViewById(R.id.id);
        copyText = findViewById(R.id.qq);
        deviceText = findViewById(R.id.r5);
        debugLayout = findViewById(R.id.dr);
        linkText = findViewById(R.id.ql);

        try {
            // If the package lookup fails, the label falls back to "V1.0.0".
            versionName = VersionHelper.getVersionName(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0.0";
        }
        versionText.setText("V" + versionName);

        NoUnderlineSpan underlineSpan = new NoUnderlineSpan();
        // The span is only applied when the link text is already Spannable; plain text keeps its
        // default look.
        if (linkText.getText() instanceof Spannable) {
            Spannable text = (Spannable) linkText.getText();
            text.setSpan(underlineSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    public final void setListeners() {
        backLayout.setOnClickListener(this::onBackClick);
        logoImage.setOnClickListener(this::onLogoClick);
        copyText.setOnClickListener(this::onCopyClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onLogoClick(View view) {
        handleLogoClicks();
    }

    private void onCopyClick(View view) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the same description that the hidden panel displays, then shows a short toast.
        cmb.setPrimaryClip(ClipData.newPlainText("Label", DeviceInfo.describe(this)));
        Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
    }

    // Five taps on the logo within two seconds reveal the info panel.
    public void handleLogoClicks() {

        if (null == clickTimes) {
            clickTimes = new long[5];
        }
        // Shifts every entry one slot toward the front, dropping the oldest, so the newest time
        // can go in the last slot.
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
        clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
        // For example, taps at 1000, 1400, 1800, 2200 and 2600 ms give 2600 - 1000 = 1600, which
        // is at most 2000, so the panel opens. Unfilled slots stay 0, so fewer than five taps only
        // pass if uptime itself is under two seconds.
        if (SystemClock.uptimeMillis() - clickTimes[0] <= 2000) {
            // Clearing the array means another full run of five quick taps is needed before the
            // panel opens again.
            clickTimes = null;
            deviceText.setText(DeviceInfo.describe(this));
            debugLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps UnderlineSpan's hook but replaces its drawing with a fixed colour and no underline.
     * The class is an inner class so that it can read the activity's resources.
     */
    public class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.am));
            ds.setUnderlineText(false);
        }
    }

}
