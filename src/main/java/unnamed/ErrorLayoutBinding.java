/*
 * Binding for layout error_layout that resolves each child view by id once in the constructor and
 * exposes it as a public final field. inflate creates the tree without a parent and wraps it. A
 * missing id leaves its field null, and this is noticed only when the field is dereferenced.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alneno.net.android.R;

/**
 * View binding of layout error_layout (the connection error screen).
 */
public final class ErrorLayoutBinding {
    private final LinearLayout rootView;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView serverNameText;
    public final TextView serverIpText;
    public final ImageView flagImage;
    public final FrameLayout adContainer;
    public final FrameLayout nativeGroup;
    public final TemplateView nativeTemplate;

    private ErrorLayoutBinding(LinearLayout rootView) {
        this.rootView = rootView;
        titleText = rootView.findViewById(R.id.title_text);
        subtitleText = rootView.findViewById(R.id.subtitle_text);
        serverNameText = rootView.findViewById(R.id.server_name_text);
        serverIpText = rootView.findViewById(R.id.server_ip_text);
        flagImage = rootView.findViewById(R.id.flag_image);
        adContainer = rootView.findViewById(R.id.ad_container);
        nativeGroup = rootView.findViewById(R.id.native_group);
        nativeTemplate = rootView.findViewById(R.id.native_template);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ErrorLayoutBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, inflate returns the layout's own root, which
        // the caller attaches itself through getRoot().
        View root = inflater.inflate(R.layout.error_layout, null, false);
        // The root must be a LinearLayout, or this cast throws ClassCastException.
        return new ErrorLayoutBinding((LinearLayout) root);
    }
}
