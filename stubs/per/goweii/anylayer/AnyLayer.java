// Stand-in for the AnyLayer library (per.goweii.anylayer.AnyLayer), which is not served from a
// Maven repository: only the entry point the app calls.
package per.goweii.anylayer;

import android.content.Context;

import androidx.annotation.NonNull;

import per.goweii.anylayer.dialog.DialogLayer;

public final class AnyLayer {

    private AnyLayer() {
    }

    @NonNull
    public static DialogLayer dialog(@NonNull Context context) {
        return new DialogLayer(context);
    }
}
