package unnamed

import android.app.Activity
import androidx.core.view.WindowInsetsControllerCompat

/** Per-activity window set-up, called from BaseActivity.onCreate. */
object ActivityHelper {

    /** Mode bit 1: dark status-bar icons (light status bar); bit 2: dark navigation-bar icons. */
    @JvmStatic
    fun setup(activity: Activity, mode: Int) {
        val window = activity.window ?: return
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = mode and 1 != 0
        controller.isAppearanceLightNavigationBars = mode and 2 != 0
    }
}
