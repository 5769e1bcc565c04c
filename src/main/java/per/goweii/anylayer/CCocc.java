package per.goweii.anylayer;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

/**
 * 全局配置
 *
 */
public class CCocc {
    /**
     * Shared instance returned by CoCo(); its fields are mutable global defaults.
     */
    public static final CCocc cC0oCCo0 = new CCocc();

    public static @NonNull
    CCocc CoCo() {
        return cC0oCCo0;
    }

    @IntRange(from = 0)
    public long CoCo = 220;

    @FloatRange(from = 0, to = 1)
    public float cOco = 0.6F;

    @Nullable
    public cC0oCCo0.c0Oo0cC CCCCoCocO = null;

    @Nullable
    public cC0oCCo0.c0Oo0cC CCocc = null;

    /**
     * Alpha 127 of 255 is about half opacity.
     */
    public CCocc() {
        // The computed color is not stored.
        ColorUtils.setAlphaComponent(-16777216, 127);
    }
}
