/*
 * Inflates the splash layout and holds its root view and its splash image.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alneno.net.android.R;

/** View binding for the splash layout (R.layout.splash). */
public final class SplashBinding {

    @NonNull
    private final View rootView;

    @NonNull
    public final ImageView splashImage;

    private SplashBinding(@NonNull View rootView, @NonNull ImageView splashImage) {
        this.rootView = rootView;
        this.splashImage = splashImage;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static SplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so the parent only supplies layout params; the root is added
        // by hand only when asked and a parent exists.
        View root = inflater.inflate(R.layout.splash, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        // The lookup is not checked, so the layout must contain splash_image for the NonNull field
        // to hold.
        return new SplashBinding(root, root.findViewById(R.id.splash_image));
    }
}
