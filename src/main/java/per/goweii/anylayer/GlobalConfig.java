/*
 * Process-wide default settings for dialog layers, kept as public mutable fields of one shared
 * instance that get() hands out; a value assigned there is seen by every later reader.
 */
package per.goweii.anylayer;

import android.graphics.Color;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

/**
 * 全局配置
 *
 */
public class GlobalConfig {
    /**
     * Shared instance returned by get(); its fields are mutable global defaults.
     */
    public static final GlobalConfig INSTANCE = new GlobalConfig();

    public static @NonNull
    GlobalConfig get() {
        return INSTANCE;
    }

    @IntRange(from = 0)
    public long dialogAnimDuration = 220;

    @FloatRange(from = 0, to = 1)
    public float dialogDimAmount = 0.6F;

    @Nullable
    public Layer.AnimatorCreator dialogBackgroundAnimatorCreator = null;

    @Nullable
    public Layer.AnimatorCreator dialogContentAnimatorCreator = null;

    public GlobalConfig() {
        // The computed color is not stored.
        ColorUtils.setAlphaComponent(Color.BLACK, 127);
    }
}
