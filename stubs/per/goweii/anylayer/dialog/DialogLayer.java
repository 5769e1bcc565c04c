// Stand-in for the AnyLayer library's dialog layer (per.goweii.anylayer.dialog.DialogLayer): a
// small working replacement built on android.app.Dialog. The content layout is shown centred over
// a full-screen background of the given colour; a tap on the background closes it when
// cancelableOnTouchOutside is set, Back closes it when cancelableOnClickKeyBack is set.
package per.goweii.anylayer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import per.goweii.anylayer.Layer;

public class DialogLayer extends Layer {

    private final Context context;
    private int contentLayoutId;
    private boolean cancelableOnTouchOutside = true;
    private boolean cancelableOnClickKeyBack = true;
    private int backgroundColorRes;
    private final List<OnClickListener> clickListeners = new ArrayList<>();
    private final List<int[]> clickIds = new ArrayList<>();
    private Dialog dialog;

    public DialogLayer(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public DialogLayer contentView(@LayoutRes int layoutId) {
        contentLayoutId = layoutId;
        return this;
    }

    @NonNull
    public DialogLayer cancelableOnTouchOutside(boolean cancelable) {
        cancelableOnTouchOutside = cancelable;
        return this;
    }

    @NonNull
    public DialogLayer cancelableOnClickKeyBack(boolean cancelable) {
        cancelableOnClickKeyBack = cancelable;
        return this;
    }

    @NonNull
    public DialogLayer backgroundColorRes(@ColorRes int colorRes) {
        backgroundColorRes = colorRes;
        return this;
    }

    @NonNull
    public DialogLayer onClick(@NonNull OnClickListener listener, int... viewIds) {
        clickListeners.add(listener);
        clickIds.add(viewIds);
        return this;
    }

    /**
     * Each show inflates the layout afresh and opens a new android.app.Dialog without animation,
     * unlike the library's dialog layer, which adds its view to the activity's window and animates
     * it in.
     */
    public void show() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        FrameLayout background = new FrameLayout(context);
        if (backgroundColorRes != 0) {
            background.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
        }
        background.setOnClickListener(v -> {
            if (cancelableOnTouchOutside) {
                dismiss();
            }
        });
        View content = LayoutInflater.from(context).inflate(contentLayoutId, background, false);
        ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = Gravity.CENTER;
        // Taps on the content itself must not reach the background.
        content.setClickable(true);
        background.addView(content);
        for (int i = 0; i < clickListeners.size(); i++) {
            OnClickListener listener = clickListeners.get(i);
            for (int id : clickIds.get(i)) {
                View view = content.findViewById(id);
                if (view != null) {
                    view.setOnClickListener(v -> listener.onClick(this, v));
                }
            }
        }
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(background);
        dialog.setCancelable(cancelableOnClickKeyBack);
        dialog.show();
    }

    /**
     * Closes at once, whereas the library animates the layer out before removing it.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
