// Stand-in for the AnyLayer library's base layer type (per.goweii.anylayer.Layer): only the click
// listener type the app's dialogs use and the animator-creator type GlobalConfig's two dialog
// animator fields hold (nothing in the app calls into it).
package per.goweii.anylayer;

import android.view.View;

import androidx.annotation.NonNull;

public abstract class Layer {

    public interface OnClickListener {
        void onClick(@NonNull Layer layer, @NonNull View view);
    }

    public interface AnimatorCreator {
    }
}
