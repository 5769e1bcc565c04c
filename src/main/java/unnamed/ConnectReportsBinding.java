/*
 * Holds direct references to the views of layout connect_reports. inflate builds the view tree,
 * and the private constructor looks up each child by id once and keeps it in a public final field.
 * A field is null if the layout has no view with that id, and the error surfaces only when the
 * field is used.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alneno.net.android.R;

/**
 * View binding of layout connect_reports (the connection report screen).
 */
public final class ConnectReportsBinding {
    private final LinearLayout rootView;
    public final FrameLayout adContainer;
    public final TextView serverIpText;
    public final TextView nodeDelayText;
    public final TextView loadPercentText;
    public final TextView downloadTrafficText;
    public final TextView uploadTrafficText;
    public final FrameLayout nativeAdGroup;
    public final TemplateView nativeAdView;

    private ConnectReportsBinding(LinearLayout rootView) {
        this.rootView = rootView;
        adContainer = rootView.findViewById(R.id.ad_container);
        serverIpText = rootView.findViewById(R.id.server_ip_text);
        nodeDelayText = rootView.findViewById(R.id.node_delay_text);
        loadPercentText = rootView.findViewById(R.id.load_percent_text);
        downloadTrafficText = rootView.findViewById(R.id.download_traffic_text);
        uploadTrafficText = rootView.findViewById(R.id.upload_traffic_text);
        nativeAdGroup = rootView.findViewById(R.id.native_ad_group);
        nativeAdView = rootView.findViewById(R.id.native_ad_view);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ConnectReportsBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's layout params are not resolved against any
        // container. The caller must add getRoot() to its own view.
        View root = inflater.inflate(R.layout.connect_reports, null, false);
        // The cast throws ClassCastException if the layout's root is not a LinearLayout.
        return new ConnectReportsBinding((LinearLayout) root);
    }
}
