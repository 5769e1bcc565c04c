// Stand-in for the AnyLayer library's base layer type (per.goweii.anylayer.Layer): only the click
// listener type the app's dialogs use.
package per.goweii.anylayer;

import android.view.View;

import androidx.annotation.NonNull;

public abstract class Layer {

    public interface OnClickListener {
        void onClick(@NonNull Layer layer, @NonNull View view);
    }
}
